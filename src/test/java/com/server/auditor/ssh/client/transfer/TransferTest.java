/*
 * Runs real copies through SftpScreen between a local folder and a remote work folder and checks
 * the results on both sides. Each test opens a new screen in open and closes it in close. The
 * steps are always the same: make files, show them in the panes with enterWork or pullToRefresh,
 * select with a long press and taps, press send, then wait for the rows and for the progress
 * dialog to close. assertProgressDone reads the dialog's bars after it has closed, and write and
 * read handle local files as UTF-8.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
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
 * Files and folders copied between the local and the remote pane, both ways,
 * through the selection's send action (transfer/TransferManager) with its progress dialog, checked on disk on
 * both sides; a file gone before its copy shows the error dialog; Cancel in the progress dialog stops the copy.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private SftpScreen screen;

    @Before
    public void open() throws Exception {
        // open gives screen.local, screen.remote and the pane pair without any account, unlike
        // ScpTest's start.
        screen = SftpScreen.open();
    }

    @After
    public void close() throws Exception {
        screen.close();
    }

    @Test
    public void copiesFilesAndFoldersFromLocalToRemoteAndBack() throws Exception {
        new File(screen.local, "up/deep").mkdirs();
        write(new File(screen.local, "up/one.txt"), "one");
        write(new File(screen.local, "up/deep/two.txt"), "two");
        write(new File(screen.local, "top.txt"), "top");
        File down = new File(screen.local, "down");
        down.mkdir();
        SftpFileSystemFragment local = screen.pane(0);
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        // The files were written after the pane first listed its folder, so it must refresh before
        // they show.
        screen.pullToRefresh(local);
        screen.awaitRows(local, screen.local.getPath(), "..", "down", "up", "top.txt");

        screen.longPressRow(local, "up");
        screen.tapRow(local, "top.txt");
        screen.actionItem(local, R.id.send);
        // Taken right after send, while the dialog is up, so its bars can still be read after it
        // closes.
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);
        String work = screen.remote;
        screen.awaitRows(remote, work, "..", "up", "top.txt");
        screen.awaitClosed(progress);
        assertEquals("two", screen.read(work + "/up/deep/two.txt"));
        assertEquals("one", screen.read(work + "/up/one.txt"));
        assertEquals("top", screen.read(work + "/top.txt"));
        // Going up, the overall bar reaches 100, unlike on the way back below.
        assertProgressDone(progress, 100);

        screen.tapRow(local, "down");
        // The local pane moves into down, which becomes the target of the copy back.
        screen.awaitRows(local, down.getPath(), "..");
        screen.longPressRow(remote, "up");
        screen.tapRow(remote, "top.txt");
        screen.actionItem(remote, R.id.send);
        progress = screen.shown(R.string.sftp_transfer_title);
        screen.awaitClosed(progress);
        screen.awaitRows(local, down.getPath(), "..", "up", "top.txt");
        assertEquals("two", read(new File(down, "up/deep/two.txt")));
        assertEquals("one", read(new File(down, "up/one.txt")));
        assertEquals("top", read(new File(down, "top.txt")));
        // The remote size counts one byte per folder (9 bytes of files, 2 folders), so the overall bar ends at 9/11.
        assertProgressDone(progress, 82);
    }

    @Test
    public void aFileGoneBeforeTheCopyShowsTheErrorDialogAndSkipCopiesTheRest() throws Exception {
        String work = screen.remote;
        screen.put(work + "/a.txt", "a");
        screen.put(work + "/b.txt", "b");
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        screen.awaitRows(remote, work, "..", "a.txt", "b.txt");
        screen.longPressRow(remote, "a.txt");
        screen.tapRow(remote, "b.txt");
        // Removed after it is selected but before send, so the pane still lists it and the copy
        // finds it missing.
        screen.remove(work + "/a.txt");
        screen.actionItem(remote, R.id.send);
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);

        AlertDialog error = screen.awaitShown(R.string.sftp_error_dialog_title);
        // The message is the error text, a newline, the full remote path and the fixed suffix.
        assertEquals("No such file\n" + work + "/a.txt could not be transferred.", shadowOf(error).getMessage().toString());
        // Skip drops the failed file and lets the copy go on to b.txt.
        error.findViewById(R.id.btnSkip).performClick();
        screen.awaitClosed(progress);
        assertEquals("b", read(new File(screen.local, "b.txt")));
        // a.txt is not created locally at all, not even as an empty file.
        assertFalse(new File(screen.local, "a.txt").exists());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTransfer() throws Exception {
        File big = new File(screen.local, "a-big.bin");
        RandomAccessFile file = new RandomAccessFile(big, "rw");
        // 256 << 20 is 268,435,456 bytes; setLength sizes the file without writing its bytes,
        // large enough that the copy is still running when Cancel is pressed.
        file.setLength(256L << 20);
        file.close();
        // Named to sort after a-big.bin, so it would be copied second and must never arrive after
        // the cancel.
        write(new File(screen.local, "b-after.txt"), "after");
        SftpFileSystemFragment local = screen.pane(0);
        screen.enterWork(screen.pane(1), true);
        screen.pullToRefresh(local);
        screen.awaitRows(local, screen.local.getPath(), "..", "a-big.bin", "b-after.txt");
        screen.longPressRow(local, "a-big.bin");
        screen.tapRow(local, "b-after.txt");
        screen.actionItem(local, R.id.send);
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);
        screen.press(progress, DialogInterface.BUTTON_NEGATIVE);
        // The dialog closes at once; the copy itself stops later.
        assertFalse(progress.isShowing());

        // The copy ends at its next progress step: a part of the big file at most reaches the host, and stays a part.
        String part = screen.remote + "/a-big.bin";
        // Two samples half a second apart: a change in the listing or in the part's size between
        // them would mean the copy kept running.
        Thread.sleep(500);
        List<String> copied = screen.list(screen.remote);
        long size = copied.isEmpty() ? 0 : screen.channel.stat(part).getSize();
        Thread.sleep(500);
        assertEquals(copied, screen.list(screen.remote));
        // Either nothing arrived or only the big file's part; b-after.txt never does.
        assertTrue(copied.isEmpty() || copied.equals(Arrays.asList("a-big.bin")));
        assertEquals(size, copied.isEmpty() ? 0 : screen.channel.stat(part).getSize());
        // The part is shorter than the local file, so the copy stopped before its end.
        assertTrue(size < big.length());
    }

    @Test
    public void aRemoteFileNoAppOpensLeavesLaterCopiesGoingToTheirTarget() throws Exception {
        String work = screen.remote;
        // An extension no app handles, so tapping the file downloads it and then finds nothing to
        // open it.
        screen.put(work + "/x.unknownext", "x");
        write(new File(screen.local, "top.txt"), "top");
        SftpFileSystemFragment local = screen.pane(0);
        SftpFileSystemFragment remote = screen.pane(1);
        screen.enterWork(remote, true);
        screen.awaitRows(remote, work, "..", "x.unknownext");
        // No app on the device opens the downloaded file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.tapRow(remote, "x.unknownext");
        screen.press(SftpScreen.dialog(), DialogInterface.BUTTON_POSITIVE);
        screen.await("the no-app toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.activity.getString(R.string.sftp_toast_wrong_file).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        screen.pullToRefresh(local);
        screen.awaitRow(local, "top.txt");
        screen.longPressRow(local, "top.txt");
        screen.actionItem(local, R.id.send);
        AlertDialog progress = screen.shown(R.string.sftp_transfer_title);
        // The upload after the failed open must still land in the remote work folder, listed there
        // next to x.unknownext.
        screen.awaitRows(remote, work, "..", "top.txt", "x.unknownext");
        screen.awaitClosed(progress);
        assertEquals("top", screen.read(work + "/top.txt"));
    }

    /** The progress dialog closed at the end, the file bar full, the overall bar as given, the last file shown. */
    private static void assertProgressDone(AlertDialog progress, int overall) {
        assertFalse(progress.isShowing());
        // progressBarSubscript is the current file's bar and additionalProgressBar the overall
        // one, whose final value depends on the direction of the copy.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBarSubscript)).getProgress());
        assertEquals(overall, ((ProgressBar) progress.findViewById(R.id.additionalProgressBar)).getProgress());
        // The From label keeps the last file, a .txt in every caller.
        assertTrue(((TextView) progress.findViewById(R.id.tvTransferFrom)).getText().toString().endsWith(".txt"));
    }

    private static void write(File file, String text) throws Exception {
        // Text is written as UTF-8, matching read below.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
