/*
 * Tests file operations on the remote pane against the real SFTP server. The app's dialogs and
 * action bar do the work, and the test checks the results on the host through its own channel. The
 * pane is moved into the work folder first. Selection starts with a long press, an action item
 * opens a dialog, and a positive press confirms it. The second test sets up failure cases: a
 * folder with no permissions and a file removed behind the app's back. It then checks the toast
 * and error-dialog text.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the remote pane, a new folder from the header menu, permissions and name from the
 * permissions dialog, and delete from the selection's action bar (sftp/ui/SftpDialogs), checked on the host;
 * then the errors of a folder that cannot be read and of a file gone before its delete.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpRemoteOpsTest {

    /**
     * Fresh per test; closing removes the work folder even after a `chmod` to 0.
     */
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
        screen.channel.mkdir(work + "/old");
        screen.put(work + "/old/in.txt", "in");
        screen.put(work + "/f.txt", "f");
        SftpFileSystemFragment pane = screen.pane(1);
        // True: this is the first connection in the test, so the host key is asked for.
        screen.enterWork(pane, true);
        screen.awaitRows(pane, work, "..", "old", "f.txt");

        screen.headerMenu(pane, R.string.new_dir_menu);
        // The new-folder dialog is the newest alert dialog.
        AlertDialog dialog = SftpScreen.dialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText("made");
        screen.press(dialog, BUTTON_POSITIVE);
        // The pane lists folders first; `list` sorts names alone, so the host shows "f.txt" first.
        screen.awaitRows(pane, work, "..", "made", "old", "f.txt");
        assertEquals(Arrays.asList("f.txt", "made", "old"), screen.list(work));

        // Masking with 0777 drops the file-type bits and keeps the nine permission bits, so 0644
        // is the starting state.
        assertEquals(0644, screen.channel.stat(work + "/f.txt").getPermissions() & 0777);
        // The long press starts the selection whose action bar is checked next.
        screen.longPressRow(pane, "f.txt");
        // The selection's bar lies over the toolbar, as wide as it and pinned to its top right.
        FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) screen.activity.findViewById(R.id.action_mode_bar)
                .getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, bar.gravity);
        assertEquals(screen.activity.findViewById(R.id.toolbar).getWidth(), bar.width);
        screen.actionItem(pane, R.id.permission);
        dialog = screen.shown(R.string.permissions_title);
        TextView octal = (TextView) dialog.findViewById(R.id.octal_text);
        assertEquals("644", octal.getText().toString());
        ((CheckBox) dialog.findViewById(R.id.CheckBoxExeO)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.CheckBoxReadA)).setChecked(false);
        // 644 with owner execute set becomes 744, and clearing the other-read box then gives 740.
        assertEquals("740", octal.getText().toString());
        ((EditText) dialog.findViewById(R.id.file_name)).setText("g.sh");
        // One confirm applies both the new mode and the new name.
        screen.press(dialog, BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "old", "g.sh");
        assertEquals(0740, screen.channel.stat(work + "/g.sh").getPermissions() & 0777);
        // The rename keeps the file's content.
        assertEquals("f", screen.read(work + "/g.sh"));

        // The folder "old" still holds "in.txt"; deleting it removes the contents too.
        screen.longPressRow(pane, "old");
        screen.actionItem(pane, R.id.delete);
        screen.press(SftpScreen.dialog(), BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "g.sh");
        assertEquals(Arrays.asList("g.sh", "made"), screen.list(work));

        // A listing refreshed while the delete waits for its confirmation changes nothing in what goes.
        screen.longPressRow(pane, "g.sh");
        screen.actionItem(pane, R.id.delete);
        // Keeps the confirm dialog open while the listing changes underneath it.
        AlertDialog confirm = SftpScreen.dialog();
        screen.put(work + "/a.txt", "a");
        screen.pullToRefresh(pane);
        // The refreshed listing shows "a.txt", yet only "g.sh" was selected before it.
        screen.awaitRows(pane, work, "..", "made", "a.txt", "g.sh");
        screen.press(confirm, BUTTON_POSITIVE);
        screen.awaitRows(pane, work, "..", "made", "a.txt");
        assertEquals(Arrays.asList("a.txt", "made"), screen.list(work));
    }

    @Test
    public void unreadableFolderAndFileGoneBeforeDeleteShowTheErrors() throws Exception {
        String work = screen.remote;
        screen.channel.mkdir(work + "/locked");
        // Mode 0 makes the folder unlistable; `SftpScreen.remove` restores 0700 before it empties
        // the folder.
        screen.channel.chmod(0, work + "/locked");
        screen.put(work + "/a.txt", "a");
        screen.put(work + "/b.txt", "b");
        SftpFileSystemFragment pane = screen.pane(1);
        screen.enterWork(pane, true);
        screen.awaitRows(pane, work, "..", "locked", "a.txt", "b.txt");

        // The listing's error shows, and the pane goes back to the folder it came from.
        screen.tapRow(pane, "locked");
        screen.await("the listing error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toast carries the server's message text.
                return "Permission denied".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The pane is back in the work folder with the same rows.
        screen.awaitRows(pane, work, "..", "locked", "a.txt", "b.txt");

        // Deleted last to first: the gone b.txt fails first, and Cancel in the error dialog keeps a.txt.
        screen.longPressRow(pane, "a.txt");
        // While the selection is active, a tap adds "b.txt" to it.
        screen.tapRow(pane, "b.txt");
        // Removes "b.txt" on the host, so the app's delete of it fails.
        screen.remove(work + "/b.txt");
        screen.actionItem(pane, R.id.delete);
        screen.press(SftpScreen.dialog(), BUTTON_POSITIVE);
        AlertDialog error = screen.awaitShown(R.string.sftp_error_dialog_title);
        // The message joins the server error with the path that failed.
        assertEquals("No such file\n" + work + "/b.txt could not be removed.", shadowOf(error).getMessage().toString());
        // Cancel stops the remaining delete, so "a.txt" is kept.
        error.findViewById(R.id.btnCancel).performClick();
        screen.awaitRows(pane, work, "..", "locked", "a.txt");
        assertEquals(Arrays.asList("a.txt", "locked"), screen.list(work));
    }
}
