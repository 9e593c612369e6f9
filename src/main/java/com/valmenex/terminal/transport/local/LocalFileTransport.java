/*
 * Exposes the device's external storage through the same file-system operations as the remote
 * transports, using java.io.File directly. The working directory lives in currentDir, which starts
 * at the storage root. readFile moves it, and the listing, delete, rename and permission methods
 * build their paths from it rather than from their directory arguments. Methods report success
 * with an empty string and failure with a message. The lifecycle calls do nothing and isConnected
 * always returns true, since no session is involved.
 */
package com.valmenex.terminal.transport.local;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.valmenex.terminal.transport.base.FileSystemTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.FileSource;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.files.FileUtils;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LocalFileTransport extends FileSystemTransport {
    /**
     * Read once when the class is initialized; it serves as both the home directory and the
     * starting working directory.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    /**
     * Replaced with a copy of the entries after each listing of a valid directory in
     * downloadFiles.
     */
    private List<FileModel> listedEntries = new ArrayList<FileModel>();
    private String currentDir = storageRoot;

    public LocalFileTransport() {
        super(FileSource.Local);
    }

    @Override
    public void start() throws Exception {

    }

    @Override
    public void stop() throws Exception {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public TransportLog getLog() {
        return new TransportLog();
    }

    @Override
    public String getCurrentDirectory() {
        return currentDir;
    }

    @Override
    public String getHomeDirectory() {
        return storageRoot;
    }

    @Override
    public String readFile(String path) {
        // The resolved path becomes the working directory only if it names an existing directory;
        // otherwise an empty string is returned and currentDir is left unchanged.
        String directory = path;
        // A trailing ".." is resolved to the parent directory
        if(path.endsWith("..")) {
            // String.split drops trailing empty tokens, and the loop keeps all but the last two
            // tokens, so the final name and the ".." are cut. Example: "/sdcard/Download/.."
            // splits to ["", "sdcard", "Download", ".."], length 4. i runs 0 to 1, the empty token
            // is skipped, and "sdcard" is added with no slash because i equals length minus 3,
            // giving "/sdcard". A bare "/.." yields "/".
            String[] toks = path.split("/");
            if(toks.length == 0)
                directory = path;
            else {
                directory = "/";
                for(int i = 0; i < toks.length - 2; i++) {
                    if(!TextUtils.isEmpty(toks[i])) {
                        directory += toks[i];
                        if(i != toks.length - 3)
                            directory += "/";
                    }
                }
            }
        } else if(path.startsWith("//")) {
            // Collapses a leading double slash, so "//sdcard" becomes "/sdcard".
            directory = path.substring(1);
        }

        File dir = new File(directory);
        if (dir.isDirectory()) {
            currentDir = directory;
            return directory;
        }
        return "";
    }

    @Override
    public String downloadFiles(SortOrder order, List<FileModel> outFiles, String path) {
        // Lists currentDir, not the path argument. Entries are appended to outFiles without
        // clearing it first, then the whole list is sorted. If currentDir is no longer a
        // directory, outFiles is untouched. The result is always an empty string.
        File dir = new File(currentDir);
        if(dir.isDirectory()) {
            File[] ch = dir.listFiles();
            // listFiles returns null on an I/O error; then nothing is added, but the sort and the
            // snapshot still run.
            if(ch != null) {
                for (File entry : ch) {
                    outFiles.add(FileUtils.fromFile(entry));
                }
            }
            FileUtils.sortFiles(outFiles, currentDir, order);
            listedEntries.clear();
            listedEntries.addAll(outFiles);
        }
        return "";
    }

    @Override
    public String copyFile(String currentDirectory, String filename, boolean isFolder) {
        // Deletes the named entry under currentDir. File.delete fails on a non-empty directory,
        // which yields the error message.
        String path = String.format("%s/%s", currentDir, filename);
        return new File(path).delete() ? "" : "Unable to delete file " + path;
    }

    @Override
    public String resolveName(String name) {
        File dir = new File(name);
        // An existing path of any kind counts as success. mkdir creates only the last path
        // component, so a missing parent makes it fail.
        boolean res = dir.exists()  || dir.mkdir();
        return res ? "" : "Unable to create folder " + name;
    }

    @Override
    public String renameFile(String currentDirectory, String srcFile, String targetFile) {
        // Both names are resolved against currentDir, so this renames within one directory unless
        // a name itself contains slashes.
        String src = String.format("%s/%s", currentDir, srcFile);
        String dest = String.format("%s/%s", currentDir, targetFile);
        return new File(src).renameTo(new File(dest)) ? "" : "Unable to rename " + src;
    }

    @Override
    public String transferFile(String currentDirectory, String path, boolean isFolder, String outDir, SftpProgressMonitor monitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String uploadDirectory(String srcFile, boolean isFolder, String outDir, SftpProgressMonitor monitor) {
        try {
            // The last separator-delimited token is taken as the source file name. Example:
            // srcFile "/sdcard/a/b.txt" with outDir "/sdcard/c" copies to "/sdcard/c/b.txt". With
            // isFolder true, the destination is outDir itself.
            String[] tmp = srcFile.split(File.separator);
            String dest = isFolder ? outDir : outDir + File.separator + tmp[tmp.length - 1];
            com.valmenex.terminal.transport.base.files.FileUtils.copyFile(new File(srcFile), new File(dest), monitor);
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        return "";
    }

    @Override
    @SuppressLint("NewApi")
    public String readFileChunk(String currentDirectory, String path, int type) {
        // The path is built from currentDir, and type is read as a Unix mode. Example: octal 0644
        // (0x1A4) has 0x100 and 0x80 set but not 0x40, so the file becomes owner-readable and
        // writable but not executable. Each setter's result is only logged, and "" is returned
        // either way.
        String filePath = String.format("%s/%s", currentDir, path);
        // The permission setters and getters below are reached only on API level 9 and above; on
        // older levels nothing changes and "" is still returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            File file = new File(filePath);
            // 0x40, 0x100 and 0x80 are the owner's execute, read and write bits
            if(file.setExecutable((type & 0x40) != 0))
                Log.i("SftpSessionLocalChannel", "setExecutable");
            else
                Log.e("SftpSessionLocalChannel", "setExecutable");

            if(file.setReadable((type & 0x100) != 0))
                Log.i("SftpSessionLocalChannel", "setReadable");
            else
                Log.e("SftpSessionLocalChannel", "setReadable");

            if(file.setWritable((type & 0x80) != 0))
                Log.i("SftpSessionLocalChannel", "setWritable");
            else
                Log.e("SftpSessionLocalChannel", "setWritable");

            Log.w("!!!!!!!", "canExecute " + file.canExecute());
            Log.w("???????", "canRead " + file.canRead());
            Log.w(".......", "canWrite " + file.canWrite());
        }
        return "";
    }

    @Override
    public long uploadFiles(String path, List<FileModel> entires) {
        return FileUtils.totalSize(path, entires);
    }

    @Override
    public long calculateSize(String path, List<FileModel> entires) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<FileModel> listDirectory(String currentDir, List<FileModel> entires) {
        // Expands the given entries depth-first into one flat list, with each directory followed
        // by its contents. Child names are prefixed with the parent's name: a directory "a"
        // holding "b.txt" yields "a" then "a/b.txt".
        List<FileModel> files = new ArrayList<FileModel>();

        for(FileModel entry : entires){
            if (!entry.isDirectory()) {
                files.add(entry);
                continue;
            }

            files.add(entry);

            List<FileModel> outFiles = new ArrayList<FileModel>();
            List<FileModel> chList = new ArrayList<FileModel>();
            // Children are read from this.currentDir, not the currentDir parameter, which is only
            // passed on to the recursive call. Because names carry their prefix, nested paths
            // still resolve from the working directory.
            File dir = new File(String.format("%s/%s", this.currentDir, entry.getName()));
            if (dir.listFiles() != null) {
                File[] ch = dir.listFiles();
                for (File ch1 : ch) {
                    outFiles.add(FileUtils.fromFile(ch1));
                }

                if (outFiles != null) {
                    for (FileModel chEntry : outFiles) {
                        // Entries named "" or "src/main" are left out of the expansion.
                        if ("".equals(chEntry.getName()) || "src/main".equals(chEntry.getName())) {
                            continue;
                        }

                        chEntry.setName(String.format("%s/%s", entry.getName(), chEntry.getName()));
                        chList.add(chEntry);
                    }
                    // Recursion depth follows the directory nesting depth; non-directory children
                    // are added as they are on the next level.
                    files.addAll(listDirectory(currentDir, chList));
                }
            }
        }
        return files;

    }

    @Override
    public List<FileModel> listFilesRecursive(String currentDir, List<FileModel> entires) {
        return FileUtils.listRecursively(currentDir, entires);
    }
}
