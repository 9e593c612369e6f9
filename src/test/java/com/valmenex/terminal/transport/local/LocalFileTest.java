/*
 * Exercises LocalFileTransport through FileSystemSession against real files in the Robolectric
 * sandbox. A first session only supplies the home directory, and fixture files are written beneath
 * it. A second session changes into them and lists them under each SortOrder. It then copies one
 * file with a progress monitor, renames and deletes another, and climbs back up with "..". names()
 * reduces each listing to file names, and every session call signals success by returning an empty
 * string.
 */
package com.valmenex.terminal.transport.local;


import com.jcraft.jsch.SftpProgressMonitor;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * LocalFileTransport, through a FileSystemSession as the app uses it, lists and sorts
 * files under external storage, copies, renames and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileTest {

    @Test
    public void listsSortsAndCopiesUnderItsRoot() throws Exception {
        // The transport keeps the storage root of the first sandbox that loaded it
        File root = new File(new FileSystemSession(new LocalFileTransport()).getHomeDirectory());
        File docs = new File(root, "docs");
        assertTrue(new File(docs, "zdir").mkdirs());
        write(new File(docs, "a.txt"), "a");
        write(new File(docs, "b.txt"), "a longer text");
        write(new File(docs, ".hidden"), "hh");
        FileSystemSession session = new FileSystemSession(new LocalFileTransport());

        assertEquals(docs.getPath(), session.changeDirectory(docs.getPath()));
        // Folders first, then files by name or by size (largest first); hidden files only when shown
        assertEquals("[.., zdir, a.txt, b.txt]", names(session, SortOrder.Abc_hide).toString());
        // The expected order puts .hidden before a.txt, and ".." stays first in every order.
        assertEquals("[.., zdir, .hidden, a.txt, b.txt]", names(session, SortOrder.Abc_show).toString());
        // b.txt holds 13 bytes and a.txt holds 1, so size order puts b.txt first even though its
        // name sorts later.
        assertEquals("[.., zdir, b.txt, a.txt]", names(session, SortOrder.Size_hide).toString());
        // At 2 bytes, .hidden falls between b.txt and a.txt once hidden files are shown.
        assertEquals("[.., zdir, b.txt, .hidden, a.txt]", names(session, SortOrder.Size_show).toString());

        // The one-element array lets the anonymous monitor add to a count the test can read, since
        // a captured local must be effectively final.
        final long[] copied = new long[1];
        SftpProgressMonitor monitor = new SftpProgressMonitor() {
            @Override public void init(int op, String src, String dest, long max) { }
            // Returning true lets the copy go on, and the counts add up to the bytes copied.
            @Override public boolean count(long count) { copied[0] += count; return true; }
            @Override public void end() { }
        };
        File target = new File(docs, "zdir");
        // The false flag copies a single file rather than a directory tree into zdir, and an empty
        // result means no error.
        assertEquals("", session.uploadDirectory(new File(docs, "b.txt").getPath(), false, target.getPath(), monitor));
        assertEquals("a longer text", new String(Files.readAllBytes(new File(target, "b.txt").toPath()), StandardCharsets.UTF_8));
        // 13 is the UTF-8 length of "a longer text", so every byte was reported to the monitor.
        assertEquals(13, copied[0]);

        assertEquals("", session.renameFile(docs.getPath(), "a.txt", "c.txt"));
        assertTrue(new File(docs, "c.txt").exists());
        assertEquals("", session.deleteFile(docs.getPath(), "c.txt", false));
        assertFalse(new File(docs, "c.txt").exists());
        // A path ending in "/.." resolves to the parent, so the session lands back on the root.
        assertEquals(root.getPath(), session.changeDirectory(docs.getPath() + "/.."));
    }

    /**
     * Lists the session's directory in the given order and keeps only the names, so one string
     * comparison checks the whole order. With an empty path, the listing is of the directory the
     * session changed into.
     */
    private static List<String> names(FileSystemSession session, SortOrder order) {
        List<FileModel> files = new ArrayList<FileModel>();
        session.listFiles(order, files, "");
        List<String> names = new ArrayList<String>();
        for (FileModel file : files) {
            names.add(file.getName());
        }
        return names;
    }

    private static void write(File file, String text) throws Exception {
        // Writes the text as UTF-8 bytes, creating the file or replacing its content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
