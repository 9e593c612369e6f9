/*
 * Checks copying between the two remote panes of SftpScreen on one host. open signs up a Pro
 * account, starts the screen and makes work/src and work/dst on the host; openPanes then places
 * the second pane in dst and the first in src. One test sends a folder and a file and expects both
 * in dst with the device temp folder empty afterwards. The other lowers the size limit to 1 MB so
 * a 1,500,000-byte file is offered as an scp command, checks the command's text, runs it and polls
 * the host until dst holds the whole file.
 */
package com.server.auditor.ssh.client.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.SftpScreen;
import com.server.auditor.ssh.client.synchronization.SyncTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Copies between two remote panes (both on the saved host, work/src and work/dst): below the size limit the copy
 * goes through the device's temp folder; above the limit set in the SFTP settings it is offered as an scp command,
 * which the app runs on the host as a terminal connection's startup snippet. The app sends startup snippets only
 * for a logged-in account with sync (Pro), made here on the sync stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScpTest extends SyncTestBase {

    private SftpScreen screen;
    private String work;

    @Before
    public void open() throws Exception {
        // signUp must come before SftpScreen.start so the screen opens with the Pro account
        // already logged in.
        signUp(true);
        screen = SftpScreen.start();
        // Every remote path in these tests is built under this folder.
        work = screen.remote;
        screen.channel.mkdir(work + "/src");
        screen.channel.mkdir(work + "/dst");
    }

    @After
    public void close() throws Exception {
        screen.close();
    }

    @Test
    public void copiesBetweenTwoRemotePanesThroughTheTempFolder() throws Exception {
        screen.channel.mkdir(work + "/src/rd");
        screen.put(work + "/src/rd/x.txt", "x");
        screen.put(work + "/src/r.txt", "r");
        SftpFileSystemFragment first = openPanes("..", "rd", "r.txt");
        // The long press starts the selection and the tap adds to it, so both the folder and the
        // file are sent.
        screen.longPressRow(first, "rd");
        screen.tapRow(first, "r.txt");
        screen.actionItem(first, R.id.send);
        screen.awaitRows(screen.pane(1), work + "/dst", "..", "rd", "r.txt");
        assertEquals("x", screen.read(work + "/dst/rd/x.txt"));
        assertEquals("r", screen.read(work + "/dst/r.txt"));
        // Nothing is left in the device's temp folder once the copy ends.
        assertEquals(0, screen.temp.list().length);
    }

    @Test
    public void aCopyAboveTheLimitRunsScpOnTheHost() throws Exception {
        // 1,500,000 'b' characters are 1,500,000 bytes in UTF-8, above the 1 MB limit set below;
        // the wait at the end checks that exact size.
        screen.put(work + "/src/big.bin", new String(new char[1500000]).replace('\0', 'b'));
        shadowOf(screen.activity).clickMenuItem(R.id.sftp_preferences);
        AlertDialog settings = screen.shown(R.string.preferences);
        SeekBar limit = (SeekBar) settings.findViewById(R.id.seekBarMaxSize);
        // Progress 0 is the smallest limit, shown as 1 MB. setProgress does not call
        // onStopTrackingTouch, where the label and limit are taken, so it is called directly.
        limit.setProgress(0);
        shadowOf(limit).getOnSeekBarChangeListener().onStopTrackingTouch(limit);
        assertEquals("1 MB", ((TextView) settings.findViewById(R.id.textViewMaxSize)).getText().toString());
        screen.press(settings, DialogInterface.BUTTON_POSITIVE);

        SftpFileSystemFragment first = openPanes("..", "big.bin");
        screen.longPressRow(first, "big.bin");
        screen.actionItem(first, R.id.send);
        // The scp dialog appears only because the file is over the limit; accepting it leads to
        // the script dialog with the command.
        screen.press(screen.awaitShown(R.string.sftp_scp_dialog_title), DialogInterface.BUTTON_POSITIVE);
        // Both panes are on one host, so the command runs there with plain paths.
        AlertDialog script = screen.shown(R.string.script);
        assertEquals("scp '" + work + "/src/big.bin' '" + work + "/dst'",
                ((EditText) script.findViewById(R.id.editTextDialog)).getText().toString());
        // Accepting the script runs it over a terminal connection, which ends later on the host,
        // so the result is polled.
        screen.press(script, DialogInterface.BUTTON_POSITIVE);
        screen.await("the copy made by scp", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both name and exact size are checked, since the file can be listed before all
                // its bytes are written.
                return screen.list(work + "/dst").contains("big.bin") && screen.channel.stat(work + "/dst/big.bin").getSize() == 1500000;
            }
        });
    }

    /** The second pane in work/dst, then the first pane (sharing the open SFTP session) in work/src. */
    private SftpFileSystemFragment openPanes(String... sourceRows) throws Exception {
        SftpFileSystemFragment first = screen.pane(0);
        SftpFileSystemFragment second = screen.pane(1);
        screen.enterWork(second, true);
        screen.tapRow(second, "dst");
        screen.awaitRows(second, work + "/dst", "..");
        // The shared session starts the first pane in its current folder.
        screen.pickHost(first, false);
        // The first pane opens in dst, where the shared session already is, so it climbs to work
        // before entering src.
        screen.awaitRows(first, work + "/dst", "..");
        screen.tapRow(first, "..");
        screen.awaitRows(first, work, "..", "dst", "src");
        screen.tapRow(first, "src");
        // sourceRows is what src must list, starting with .., so each test states its own files.
        screen.awaitRows(first, work + "/src", sourceRows);
        return first;
    }
}
