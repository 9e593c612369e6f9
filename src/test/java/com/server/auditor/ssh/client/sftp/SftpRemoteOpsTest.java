package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

/**
 * Job 2 of the SFTP issue: on the remote pane, a new folder from the header menu, permissions and name from the
 * permissions dialog, and delete from the selection's action bar (sftp/ui/SftpDialogs), checked on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpRemoteOpsTest {

    private SftpScreen screen;

    @Before
    public void open() throws Exception {
        screen = SftpScreen.open();
    }

    @After
    public void close() throws Exception {
        screen.close();
    }

    @Test
    public void makeFolderChangePermissionsRenameAndDeleteOnTheRemote() throws Exception {
        String work = screen.remote;
        screen.mkdir(work + "/old");
        screen.put(work + "/old/in.txt", "in");
        screen.put(work + "/f.txt", "f");
        SftpFileSystemFragment pane = screen.pane(1);
        screen.enterWork(pane, true);
        screen.awaitRows(pane, work, "..", "old", "f.txt");

        screen.headerMenu(pane, R.string.new_dir_menu);
        AlertDialog dialog = SftpScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText("made");
        screen.press(dialog, BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "old", "f.txt");
        assertEquals(Arrays.asList("f.txt", "made", "old"), screen.list(work));

        assertEquals(0644, screen.mode(work + "/f.txt"));
        screen.longPressRow(pane, "f.txt");
        screen.actionItem(pane, R.id.permission);
        dialog = SftpScreen.dialog();
        assertEquals("644", ((TextView) dialog.findViewById(R.id.octal_text)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.CheckBoxExeO)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxReadA)).setChecked(false);
        assertEquals("740", ((TextView) dialog.findViewById(R.id.octal_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.file_name)).setText("g.sh");
        screen.press(dialog, BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "old", "g.sh");
        assertEquals(0740, screen.mode(work + "/g.sh"));
        assertEquals("f", screen.read(work + "/g.sh"));

        screen.longPressRow(pane, "old");
        screen.actionItem(pane, R.id.delete);
        screen.press(SftpScreen.dialog(), BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "g.sh");
        assertEquals(Arrays.asList("g.sh", "made"), screen.list(work));
    }
}
