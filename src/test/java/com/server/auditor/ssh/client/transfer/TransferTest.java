package com.server.auditor.ssh.client.transfer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        final File down = new File(screen.local, "down");
        down.mkdir();
        final SftpFileSystemFragment local = screen.pane(0);
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        screen.awaitRows(local, screen.local.getPath(), "..", "down", "up", "top.txt");

        screen.longPressRow(local, "up");
        screen.tapRow(local, "top.txt");
        screen.actionItem(local, R.id.send);
        AlertDialog progress = SftpScreen.dialog();
        assertEquals(screen.activity.getString(R.string.sftp_transfer_title), shadowOf(progress).getTitle().toString());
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
        assertProgressDone(progress, 100);

        screen.tapRow(local, "down");
        screen.awaitRows(local, down.getPath(), "..");
        screen.longPressRow(remote, "up");
        screen.tapRow(remote, "top.txt");
        screen.actionItem(remote, R.id.send);
        progress = SftpScreen.dialog();
        screen.awaitRows(local, down.getPath(), "..", "up", "top.txt");
        assertEquals("two", read(new File(down, "up/deep/two.txt")));
        assertEquals("one", read(new File(down, "up/one.txt")));
        assertEquals("top", read(new File(down, "top.txt")));
        // The remote size counts one byte per folder (9 bytes of files, 2 folders), so the overall bar ends at 9/11.
        assertProgressDone(progress, 82);
    }

    @Test
    public void copiesBetweenTwoRemotePanesThroughTheTempFolder() throws Exception {
        final String work = screen.remote;
        screen.mkdir(work + "/src");
        screen.mkdir(work + "/src/rd");
        screen.put(work + "/src/rd/x.txt", "x");
        screen.put(work + "/src/r.txt", "r");
        screen.mkdir(work + "/dst");
        SftpFileSystemFragment first = screen.pane(0);
        SftpFileSystemFragment second = screen.pane(1);
        screen.enterWork(second, true);
        screen.tapRow(second, "dst");
        screen.awaitRows(second, work + "/dst", "..");
        screen.enterWork(first, false);
        screen.tapRow(first, "src");
        screen.awaitRows(first, work + "/src", "..", "rd", "r.txt");

        screen.longPressRow(first, "rd");
        screen.tapRow(first, "r.txt");
        screen.actionItem(first, R.id.send);
        screen.awaitRows(second, work + "/dst", "..", "rd", "r.txt");
        assertEquals("x", screen.read(work + "/dst/rd/x.txt"));
        assertEquals("r", screen.read(work + "/dst/r.txt"));
        assertEquals(0, new File(screen.local, "Server_Auditor_Temp").list().length);
    }

    @Test
    public void aFileGoneBeforeTheCopyShowsTheErrorDialogAndSkipCopiesTheRest() throws Exception {
        final String work = screen.remote;
        screen.put(work + "/a.txt", "a");
        screen.put(work + "/b.txt", "b");
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        screen.awaitRows(remote, work, "..", "a.txt", "b.txt");
        screen.longPressRow(remote, "a.txt");
        screen.tapRow(remote, "b.txt");
        screen.remove(work + "/a.txt");
        screen.actionItem(remote, R.id.send);
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);

        screen.await("the error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.shown(R.string.sftp_error_dialog_title) != null;
            }
        });
        AlertDialog error = screen.shown(R.string.sftp_error_dialog_title);
        assertEquals("No such file\n" + work + "/a.txt could not be transferred.", shadowOf(error).getMessage().toString());
        error.findViewById(R.id.btnSkip).performClick();
        screen.awaitClosed(progress);
        assertEquals("b", read(new File(screen.local, "b.txt")));
        assertFalse(new File(screen.local, "a.txt").exists());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTransfer() throws Exception {
        File big = new File(screen.local, "a-big.bin");
        java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw");
        file.setLength(256L << 20);
        file.close();
        write(new File(screen.local, "b-after.txt"), "after");
        SftpFileSystemFragment local = screen.pane(0);
        screen.enterWork(screen.pane(1), true);
        screen.awaitRows(local, screen.local.getPath(), "..", "a-big.bin", "b-after.txt");
        screen.longPressRow(local, "a-big.bin");
        screen.tapRow(local, "b-after.txt");
        screen.actionItem(local, R.id.send);
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);
        screen.press(progress, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(progress.isShowing());
        // The copy ends at its next progress step: a part of the big file at most reaches the host, and stays a part.
        String part = screen.remote + "/a-big.bin";
        Thread.sleep(500);
        List<String> copied = screen.list(screen.remote);
        long size = copied.isEmpty() ? 0 : screen.size(part);
        Thread.sleep(500);
        assertEquals(copied, screen.list(screen.remote));
        assertTrue(copied.isEmpty() || copied.equals(Arrays.asList("a-big.bin")));
        assertEquals(size, copied.isEmpty() ? 0 : screen.size(part));
        assertTrue(size < big.length());
    }

    /** The progress dialog closed at the end, the file bar full, the overall bar as given, the last file shown. */
    private void assertProgressDone(AlertDialog progress, int overall) {
        assertFalse(progress.isShowing());
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBarSubscript)).getProgress());
        assertEquals(overall, ((ProgressBar) progress.findViewById(R.id.additionalProgressBar)).getProgress());
        assertTrue(((TextView) progress.findViewById(R.id.tvTransferFrom)).getText().toString().endsWith(".txt"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
