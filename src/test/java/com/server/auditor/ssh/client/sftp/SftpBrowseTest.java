package com.server.auditor.ssh.client.sftp;

import com.server.auditor.ssh.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 1 of the SFTP issue: the drawer's SFTP screen with the local pane (external storage) and a remote pane on
 * the saved host; rows tapped to enter folders, the header menu's back, forward, home and sort.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpBrowseTest {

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
        File docs = new File(screen.local, "docs");
        docs.mkdir();
        Files.write(new File(docs, "note.txt").toPath(), "note".getBytes(StandardCharsets.UTF_8));
        screen.mkdir(screen.remote + "/sub");
        screen.put(screen.remote + "/sub/inner.txt", "inner");
        screen.put(screen.remote + "/a-small.txt", "small");
        screen.put(screen.remote + "/b-big.txt", new String(new char[4000]).replace('\0', 'x'));

        SftpFileSystemFragment local = screen.pane(0);
        screen.awaitRows(local, screen.local.getPath(), "..", "docs");
        screen.tapRow(local, "docs");
        screen.awaitRows(local, docs.getPath(), "..", "note.txt");

        final SftpFileSystemFragment remote = screen.pane(1);
        screen.pickHost(remote, true);
        final String home = screen.remote.substring(0, screen.remote.lastIndexOf('/'));
        final String work = screen.remote.substring(home.length() + 1);
        screen.await("remote home", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.equals(remote.getCurrentPath()) && SftpScreen.rows(remote).contains(work);
            }
        });
        screen.tapRow(remote, work);
        screen.awaitRows(remote, screen.remote, "..", "sub", "a-small.txt", "b-big.txt");
        screen.headerMenu(remote, R.string.sort_size_menu);
        screen.awaitRows(remote, screen.remote, "..", "sub", "b-big.txt", "a-small.txt");
        screen.tapRow(remote, "sub");
        screen.awaitRows(remote, screen.remote + "/sub", "..", "inner.txt");
        screen.headerMenu(remote, R.string.backward_sftp);
        screen.awaitRows(remote, screen.remote, "..", "sub", "b-big.txt", "a-small.txt");
        screen.headerMenu(remote, R.string.forward_sftp);
        screen.awaitRows(remote, screen.remote + "/sub", "..", "inner.txt");
        screen.tapRow(remote, "..");
        screen.awaitRows(remote, screen.remote, "..", "sub", "b-big.txt", "a-small.txt");
        screen.headerMenu(remote, R.string.home_sftp);
        screen.await("home again", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.equals(remote.getCurrentPath()) && SftpScreen.rows(remote).contains(work);
            }
        });
    }
}
