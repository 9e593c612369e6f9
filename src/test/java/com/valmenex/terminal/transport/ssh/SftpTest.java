/*
 * Connects SftpTransport to the OpenSSH test host through a FileSystemSession and runs one round
 * trip in a fresh directory. The test creates and enters the directory, uploads a local temporary
 * file, renames and chmods it, and adds a subdirectory. It then lists the directory to check
 * order, mode and size, and downloads the file back. Finally it deletes everything and checks the
 * directory no longer appears in home. Each file call returns an empty string on success.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.TestSupport.AnsweringPrompt;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A FileSystemSession over the SFTP transport lists, changes directory, makes, renames,
 * chmods, uploads, downloads and deletes on the OpenSSH host.
 */
@RunWith(RobolectricTestRunner.class)
public class SftpTest {

    /**
     * TemporaryFolder gives each run local files that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    @Test
    public void fileOperations() throws Exception {
        SftpTransport transport = new SftpTransport(SshHost.HOST, SshHost.PORT, SshHost.USER, SshHost.PASSWORD,
                null, null, null, new AnsweringPrompt(null), 0, 3, 30);
        FileSystemSession session = new FileSystemSession(transport);
        TestSupport.Events events = new TestSupport.Events();
        session.setListener(events);
        session.start();
        events.awaitConnected();

        String home = session.getHomeDirectory();
        // System.nanoTime makes the directory name differ between runs, so leftovers from an
        // earlier run do not collide.
        String dir = home + "/sftp-test-" + System.nanoTime();
        assertEquals("", session.createDirectory(dir));
        assertEquals(dir, session.changeDirectory(dir));
        // currentTime is expected to report the directory just entered.
        assertEquals(dir, session.currentTime());

        File upload = local.newFile("a.txt");
        Files.write(upload.toPath(), "uploaded text".getBytes(StandardCharsets.UTF_8));
        // The false flag uploads a single file, here to a target path that includes the file name.
        assertEquals("", session.uploadDirectory(upload.getPath(), false, dir + "/a.txt", null));
        assertEquals("", session.renameFile(dir, "a.txt", "b.txt"));
        // 0640 is an octal mode: read and write for the owner, read for the group, nothing for
        // others.
        assertEquals("", session.changePermissions(dir, "b.txt", 0640));
        assertEquals("", session.createDirectory(dir + "/sub"));

        List<FileModel> files = new ArrayList<FileModel>();
        // Abc_show puts ".." first, then directories, then files, which fixes the indices checked
        // below.
        assertEquals("", session.listFiles(SortOrder.Abc_show, files, dir));
        assertEquals("..", files.get(0).getName());
        assertEquals("sub", files.get(1).getName());
        assertEquals("b.txt", files.get(2).getName());
        // Masking with 0777 drops file-type and special bits, so only the permission bits are
        // compared.
        assertEquals(0640, files.get(2).getPermissions() & 0777);
        // 13 is the byte length of "uploaded text".
        assertEquals(13, files.get(2).getSize());

        File downloads = local.newFolder("down");
        // Downloads b.txt into the local folder, where it keeps its name.
        assertEquals("", session.transferFile(dir, "b.txt", false, downloads.getPath(), null));
        assertEquals("uploaded text",
                new String(Files.readAllBytes(new File(downloads, "b.txt").toPath()), StandardCharsets.UTF_8));

        assertEquals("", session.deleteFile(dir, "b.txt", false));
        // The true flag deletes sub as a directory.
        assertEquals("", session.deleteFile(dir, "sub", true));
        assertEquals(home, session.changeDirectory(dir + "/.."));
        // The test directory is deleted from home by its bare name, the part after home and the
        // slash.
        assertEquals("", session.deleteFile(home, dir.substring(home.length() + 1), true));
        files.clear();
        session.listFiles(SortOrder.Abc_show, files, home);
        for (FileModel file : files) {
            // No name left in the listing may end the test directory's path.
            assertTrue(!dir.endsWith("/" + file.getName()));
        }
        session.stop();
    }
}
