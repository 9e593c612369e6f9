/*
 * Tests browsing on the drawer's SFTP screen. `SftpScreen` is opened fresh before each test and
 * closed after it, which removes the remote work folder and every app session. Local files are
 * made with java.io under the emptied local root, and remote files through the test's own SFTP
 * channel. The panes are then driven by row taps and header-menu entries. After each step the test
 * waits for the pane to show an exact path and an ordered list of rows, so each assertion covers
 * both where the pane is and how it sorts.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's SFTP screen with the local pane (external storage) and a remote pane on
 * the saved host; rows tapped to enter folders, the header menu's back, forward, home and sort; then the rules
 * of the path history, the hidden-files setting and close-all.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpBrowseTest {

    /**
     * A new screen for each test, so no history, sort or session carries over.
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
    public void panesListEnterFoldersGoBackForwardHomeAndSort() throws Exception {
        // The local root is emptied when the screen opens, so "docs" is its only entry.
        File docs = new File(screen.local, "docs");
        docs.mkdir();
        Files.write(new File(docs, "note.txt").toPath(), "note".getBytes(StandardCharsets.UTF_8));
        String work = screen.remote;
        screen.channel.mkdir(work + "/sub");
        screen.put(work + "/sub/inner.txt", "inner");
        screen.put(work + "/a-small.txt", "small");
        screen.put(work + "/b-big.txt", new String(new char[4000]).replace('\0', 'x'));

        SftpFileSystemFragment local = screen.pane(0);
        // The pane listed the root before "docs" existed, so it has to list the folder again.
        screen.pullToRefresh(local);
        // ".." is always the first row, even at the local root.
        screen.awaitRows(local, screen.local.getPath(), "..", "docs");
        screen.tapRow(local, "docs");
        screen.awaitRows(local, docs.getPath(), "..", "note.txt");

        SftpFileSystemFragment remote = screen.pane(1);
        // True because this is the first connection to the host, so the host-key prompt appears.
        screen.pickHost(remote, true);
        // The work folder's row name is its last path segment.
        String name = work.substring(work.lastIndexOf('/') + 1);
        screen.awaitRow(remote, name);
        // The work folder was made directly in the channel's home, so its parent is where the pane
        // starts.
        String home = work.substring(0, work.lastIndexOf('/'));
        assertEquals(home, remote.getCurrentPath());
        screen.tapRow(remote, name);
        // The default order puts folders first and then files by name.
        screen.awaitRows(remote, work, "..", "sub", "a-small.txt", "b-big.txt");
        screen.headerMenu(remote, R.string.sort_size_menu);
        // Size order puts b-big.txt (4000 bytes) before a-small.txt (5 bytes), with folders still
        // first.
        screen.awaitRows(remote, work, "..", "sub", "b-big.txt", "a-small.txt");
        screen.tapRow(remote, "sub");
        screen.awaitRows(remote, work + "/sub", "..", "inner.txt");
        screen.headerMenu(remote, R.string.backward_sftp);
        // Going back restores the folder and keeps the size order.
        screen.awaitRows(remote, work, "..", "sub", "b-big.txt", "a-small.txt");
        screen.headerMenu(remote, R.string.forward_sftp);
        screen.awaitRows(remote, work + "/sub", "..", "inner.txt");
        // Tapping ".." moves to the parent folder, like back does here.
        screen.tapRow(remote, "..");
        screen.awaitRows(remote, work, "..", "sub", "b-big.txt", "a-small.txt");
        screen.headerMenu(remote, R.string.home_sftp);
        screen.awaitRow(remote, name);
        assertEquals(home, remote.getCurrentPath());
    }

    @Test
    public void historyDropsForwardOnANewFolderHiddenFilesFollowTheSettingCloseAllGoesLocal() throws Exception {
        String work = screen.remote;
        screen.channel.mkdir(work + "/one");
        screen.channel.mkdir(work + "/two");
        screen.put(work + "/.hidden", "h");
        screen.put(work + "/c.txt", "c");
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        // Before the setting changes, ".hidden" is listed, between the folders and "c.txt".
        screen.awaitRows(remote, work, "..", "one", "two", ".hidden", "c.txt");
        screen.tapRow(remote, "one");
        screen.awaitRows(remote, work + "/one", "..");
        screen.headerMenu(remote, R.string.backward_sftp);
        screen.awaitRows(remote, work, "..", "one", "two", ".hidden", "c.txt");
        screen.tapRow(remote, "two");
        screen.awaitRows(remote, work + "/two", "..");
        // Entering "two" after going back from "one" dropped the forward entry.
        assertFalse(remote.getPresenter().hasForward());
        screen.headerMenu(remote, R.string.backward_sftp);
        screen.awaitRows(remote, work, "..", "one", "two", ".hidden", "c.txt");

        shadowOf(screen.activity).clickMenuItem(R.id.sftp_preferences);
        // Finds the settings dialog by its title among all the dialogs shown.
        AlertDialog settings = screen.shown(R.string.preferences);
        ((CheckBox) settings.findViewById(R.id.checkBox_hide_files)).setChecked(false);
        screen.press(settings, DialogInterface.BUTTON_POSITIVE);
        screen.awaitRows(remote, work, "..", "one", "two", "c.txt");

        // Makes sure there is an open session, so the count of zero below means something.
        assertTrue(SessionManager.getInstance().getSessions().size() > 0);
        shadowOf(screen.activity).clickMenuItem(R.id.close_all_sftp);
        // After close-all, the remote pane falls back to the local root.
        screen.awaitRows(remote, screen.local.getPath(), "..");
        assertEquals(0, SessionManager.getInstance().getSessions().size());
    }
}
