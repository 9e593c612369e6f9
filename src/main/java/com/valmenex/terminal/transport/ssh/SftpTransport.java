/*
 * Carries out the file-browser operations over an SFTP session by delegating to an inner channel
 * object of the same simple name, referenced by its full package. Each operation catches
 * SftpException, prints it and returns its message, with an empty string meaning success; the two
 * directory getters return null instead. Paths given to directory change and listing go through
 * escapeGlob first. Delete, rename, chmod and transfer join currentDirectory and a name with a
 * slash. Size calculation and recursive listing walk remote directories with repeated listFiles
 * calls.
 */
package com.valmenex.terminal.transport.ssh;

import android.text.TextUtils;

import com.valmenex.terminal.transport.base.types.FileSource;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.files.FileUtils;
import com.valmenex.terminal.transport.base.FileSystemTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.valmenex.terminal.transport.ssh.quality.QualityLevel;
import com.valmenex.terminal.transport.ssh.shell.StateListener;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SftpTransport extends FileSystemTransport {
    private com.valmenex.terminal.transport.ssh.sftp.SftpTransport channel;

    /**
     * Relays the channel's ready, closed and failure events to the base class notifications.
     */
    private StateListener listener2 = new StateListener() {
        @Override public void onReady() {
            notifyStarted();
        }

        @Override public void onClosed() {
            notifyStopped();
        }

        @Override public void onFailure(Exception e) {
            notifyError(e);
        }
    };

    public SftpTransport(String address,
                         int port,
                         String userName,
                         String password,
                         String privateKeyPassword,
                         String passphrase,
                         String publicKeyPassword,
                         PromptState inPromptState,
                         int connectTimeout,
                         int keepAliveInterval,
                         int keepAliveCount) {
        super(FileSource.SFTP);
        this.channel = new com.valmenex.terminal.transport.ssh.sftp.SftpTransport(address,
                                       port,
                                       userName,
                                       password,
                                       privateKeyPassword,
                                       passphrase,
                                       publicKeyPassword,
                                       connectTimeout,
                                       keepAliveInterval,
                                       keepAliveCount);
        applyPromptState(inPromptState);
    }

    private void applyPromptState(PromptState inPromptState) {
        channel.setPromptState(inPromptState);
        channel.setListener(listener2);
    }

    @Override
    public void start() throws Exception {
        channel.open();
    }

    @Override public void stop() throws Exception {
        channel.disconnect();
    }

    public void setKeyFile(File keyFile) {
        channel.setKnownHostsFile(keyFile);
    }

    public void setAuthMethod(QualityLevel level) {
        channel.setCompressionLevel(level);
    }

    @Override public boolean isConnected() {
        return channel.isConnected();
    }

    @Override
    public TransportLog getLog() {
        return channel.getLogger();
    }

    @Override
    public String getCurrentDirectory() {
        String res = null;
        try {
            // Returns null when the channel call throws.
            res = channel.buildConfig();
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String getHomeDirectory() {
        String res = null;
        try {
            res = channel.openSession();
        } catch (SftpException e) {
            e.printStackTrace();
        }
        return res;
    }

    @Override
    public String readFile(String path) {
        String trace = "";
        try {
            // Changes the remote directory, then returns what buildConfig reports. If the change
            // throws, the second call is skipped and "" comes back.
            channel.changeDirectory(escapeGlob(path));
            trace = channel.buildConfig();
        } catch (SftpException ignored) {

        }
        return trace;
    }

    @Override
    public String downloadFiles(SortOrder order, List<FileModel> outFiles, String path) {
        try {
            // Entries are appended to outFiles and then sorted by the path argument and order.
            FileModel.fromLsEntries(channel.listFiles(escapeGlob(path)), outFiles);
            FileUtils.sortFiles(outFiles, path, order);
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public String copyFile(String currentDirectory, String filename, boolean isFolder) {
        try {
            channel.delete(String.format("%s/%s", currentDirectory, filename), isFolder);
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public String resolveName(String name) {
        try {
            channel.makeDirectory(name);
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public String renameFile(String currentDirectory, String srcFile, String targetFile) {
        try {
            channel.rename(String.format("%s/%s", currentDirectory, srcFile), String.format("%s/%s", currentDirectory, targetFile));
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public String transferFile(String currentDirectory, String path, boolean isFolder, String outDir, SftpProgressMonitor monitor) {
        try {
            // Files are downloaded into outDir under the same relative name. Folders are only
            // created locally with a non-recursive mkdir, so their parent must already exist, and
            // their contents are not fetched here. Because listDirectory puts each directory
            // before its contents, handling its output in order creates a folder before files are
            // written into it.
            if(!isFolder)
                channel.download(String.format("%s/%s", currentDirectory, path), String.format("%s/%s", outDir, path), monitor);
            else {
                File dir = new File(String.format("%s/%s", outDir, path));
                dir.mkdir();
                if(!dir.exists())
                    return "Unable create dir with name " + path;
            }
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            // SftpException messages can be null or empty; in that case a generic message naming
            // the path is returned.
            return TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + path + ". Please check filename." : e.getMessage();
        }
    }

    @Override
    public String uploadDirectory(String srcFile, boolean isFolder, String outDir, SftpProgressMonitor monitor) {
        try {
            channel.upload(srcFile, isFolder, outDir, monitor);
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return TextUtils.isEmpty(e.getMessage()) ? "Unable transfer file with name " + srcFile + ". Please check filename." : e.getMessage();
        }
    }

    @Override
    public String readFileChunk(String currentDirectory, String path, int type) {
        try {
            // type is passed to chmod unchanged as the permission mode.
            channel.chmod(String.format("%s/%s", currentDirectory, path), type);
            return "";
        } catch (SftpException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    @Override
    public long uploadFiles(String path, List<FileModel> entires) {
        return FileUtils.totalSize(path, entires);
    }

    @Override
    public long calculateSize(String path, List<FileModel> entires) {
        // Files add their listed size, and directories add the result of directorySize. Example: a
        // 10-byte file plus a directory holding one 5-byte file gives 10 + (1 + 5) = 16.
        long size = 0;
        for (FileModel entry : entires) {
            if(entry.isDirectory()) {
                size += directorySize(String.format("%s/%s", path, entry.getName()));
            } else {
                size += entry.getSize();
            }
        }
        return size;
    }

    @Override
    public List<FileModel> listDirectory(String currentDir, List<FileModel> entires) {
        List<FileModel> files = new ArrayList<FileModel>();

        for(FileModel entry : entires) {
            if (!entry.isDirectory()) {
                files.add(entry);
                continue;
            }

            files.add(entry);

            List<FileModel> outFiles = new ArrayList<FileModel>();
            List<FileModel> chList = new ArrayList<FileModel>();
            try {
                // Children are listed under the currentDir parameter. A failed listing leaves
                // outFiles empty, so the directory is still included, but without contents.
                List<ChannelSftp.LsEntry> ch = channel.listFiles(String.format("%s/%s", currentDir, entry.getName()));
                FileModel.fromLsEntries(ch, outFiles);
            } catch (SftpException e) {
                e.printStackTrace();
            }

            if (outFiles != null) {
                for (FileModel chEntry : outFiles) {
                    // The remote listing includes "." and "..", which would otherwise make the
                    // recursion revisit the same directory and its parent without end.
                    if (".".equals(chEntry.getName()) || "..".equals(chEntry.getName())) {
                        continue;
                    }

                    // Child names are prefixed with the parent's relative name so nested entries
                    // stay resolvable from currentDir; "logs" holding "a.txt" yields "logs/a.txt".
                    chEntry.setName(String.format("%s/%s", entry.getName(), chEntry.getName()));
                    chList.add(chEntry);
                }
                files.addAll(listDirectory(currentDir, chList));
            }
        }
        return files;
    }

    @Override
    public List<FileModel> listFilesRecursive(String currentDir, List<FileModel> entires) {
        return FileUtils.listRecursively(currentDir, entires);
    }

    /**
     * Each directory adds 1 to the total on top of its files, and an unreadable directory counts
     * as just 1. Subdirectories are summed recursively, skipping "." and ".." so the walk does not
     * revisit itself or its parent.
     */
    private long directorySize(String path) {
        List<ChannelSftp.LsEntry> chList = null;
        try {
            chList = channel.listFiles(path);
        } catch (SftpException e) {
            e.printStackTrace();
        }

        long size = 1;
        if(chList == null)
            return size;

        for(ChannelSftp.LsEntry entry : chList) {
            String newPath = String.format("%s/%s", path, entry.getFilename());
            if(!entry.getAttrs().isDir())
                size += entry.getAttrs().getSize();
            else {
                if(!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename()))
                    size += directorySize(newPath);
            }
        }
        return size;
    }

    // Escapes backslashes and the glob wildcards '?' and '*' in SFTP paths
    private String escapeGlob(String path) {
        // Backslashes must be doubled first; otherwise the backslashes inserted before '?' and '*'
        // would be doubled too. Example: "a*b?" becomes "a\*b\?", and "x\y" becomes "x\\y".
        return path.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\?", "\\\\?").replaceAll("\\*", "\\\\*");
    }
}
