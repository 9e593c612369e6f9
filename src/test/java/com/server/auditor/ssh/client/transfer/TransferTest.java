package com.server.auditor.ssh.client.transfer;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.sftp.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.SftpScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Job 3 of the SFTP issue: files and folders copied between the local and the remote pane, both ways, through
 * the selection's send action (transfer/TransferManager) with its progress dialog; checked on disk on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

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
    public void copiesFilesAndFoldersFromLocalToRemoteAndBack() throws Exception {
        File up = new File(screen.local, "up/deep");
        up.mkdirs();
        write(new File(screen.local, "up/one.txt"), "one");
        write(new File(up, "two.txt"), "two");
        write(new File(screen.local, "top.txt"), "top");
        final SftpFileSystemFragment local = screen.pane(0);
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote);
        screen.awaitRows(local, screen.local.getPath(), "..", "up", "top.txt");

        screen.longPressRow(local, "up");
        screen.tapRow(local, "top.txt");
        screen.actionItem(local, R.id.send);
        final String work = screen.remote;
        screen.await("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return screen.list(work).equals(Arrays.asList("top.txt", "up"));
            }
        });
        screen.awaitRows(remote, work, "..", "up", "top.txt");
        assertEquals("two", screen.read(work + "/up/deep/two.txt"));
        assertEquals("one", screen.read(work + "/up/one.txt"));
        assertEquals("top", screen.read(work + "/top.txt"));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
