/*
 * Base for transports in the FileSystem session category. It relays open, close and error events
 * to one optional ConnectionCallback and does nothing while none is set. It also declares the file
 * operations that a concrete transport implements. Most of them return a String; uploadFiles and
 * calculateSize return a long, and the two listing methods return FileModel lists.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.types.FileSource;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.valmenex.terminal.transport.base.events.listeners.ConnectionCallback;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.jcraft.jsch.SftpProgressMonitor;

import java.util.List;

public abstract class FileSystemTransport extends AbstractTransport {

    private ConnectionCallback listener;

    protected FileSystemTransport(FileSource source) {
        super(SessionType.FileSystem);
    }

    /**
     * The last listener set receives all later events, and null silences them.
     */
    public final void setListener(ConnectionCallback listener) {
        this.listener = listener;
    }

    protected void notifyStarted() {
        if (listener != null) {
            listener.onOpen();
        }
    }

    protected void notifyStopped() {
        if (listener != null) {
            listener.onClose();
        }
    }

    protected void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    public abstract long uploadFiles(String dstPath, List<FileModel> paths);

    public abstract String downloadFiles(SortOrder order, List<FileModel> paths, String dstPath);

    public abstract String readFile(String path);

    public abstract String readFileChunk(String path, String encoding, int chunkSize);

    public abstract String renameFile(String path, String newName, String oldName);

    public abstract String copyFile(String oldPath, String newPath, boolean isShow);

    /**
     * monitor is JSch's SftpProgressMonitor type, which defines init, count and end callbacks for
     * reporting transfer progress.
     */
    public abstract String transferFile(String path, String newPath, boolean isFile, String newName,
                                        SftpProgressMonitor monitor);

    /**
     * Takes the same JSch progress monitor type as transferFile.
     */
    public abstract String uploadDirectory(String path, boolean isShow, String newPath,
                                           SftpProgressMonitor monitor);

    public abstract long calculateSize(String path, List<FileModel> pathList);

    public abstract String resolveName(String path);

    public abstract List<FileModel> listDirectory(String path, List<FileModel> pathList);

    public abstract List<FileModel> listFilesRecursive(String path, List<FileModel> pathList);

    public abstract String getCurrentDirectory();

    public abstract String getHomeDirectory();

}
