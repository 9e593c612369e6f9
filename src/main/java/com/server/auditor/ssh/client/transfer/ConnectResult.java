/*
 * Wraps one open FileSystemSession for a file-transfer screen and turns each browse or file
 * command into a queued SftpOperationTask, picked by an integer operation code. Each task's
 * doInBackground switches on that code to call the session, and its onPostExecute switches again
 * to report the result to the TransferView given through setCallback. The tasks share this
 * object's currentPath, pathHistory, historyIndex, homePath and sortOrder, so a navigation result
 * feeds later listing, rename, chmod and delete calls. During multi-item delete and copy, the
 * worker thread blocks on a shared lock while a dialog asks the user how to handle a failed item.
 */
package com.server.auditor.ssh.client.transfer;

import android.text.TextUtils;
import android.view.View;

import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ConnectResult {

    // Operation codes passed as the first task parameter
    private static final int SFTP_OPERATION_NAVIGATE = 0;
    private static final int SFTP_OPERATION_LOAD_CHILDREN = 1;
    private static final int SFTP_OPERATION_OPEN = 2;
    private static final int SFTP_OPERATION_REFRESH = 3;
    private static final int SFTP_OPERATION_CREATE_DIRECTORY = 6;
    private static final int SFTP_OPERATION_RENAME = 7;
    private static final int SFTP_OPERATION_DOWNLOAD = 9;
    private static final int SFTP_OPERATION_UPLOAD = 11;
    private static final int SFTP_OPERATION_DELETE = 12;
    private static final int SFTP_OPERATION_HOME = 13;
    private static final int SFTP_OPERATION_CHMOD = 14;
    private static final int SFTP_OPERATION_CALCULATE_SIZE = 15;
    /**
     * Never submitted as a request: doInBackground puts it in place of the requested code when the
     * session is not connected, so onPostExecute reports the loss through showMessageRes.
     */
    private static final int SESSION_MESSAGE_CONNECTION_LOST = 66;

    /**
     * Required non-null by the constructor; every task reads and writes files through it.
     */
    private FileSystemSession session;

    private long connectionId;
    private Connection connection;

    private BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>(10);
    /**
     * One core thread with a 10-slot queue, so tasks run one at a time in submission order until
     * 10 are waiting; only then are extra threads started, up to 128, and past that the default
     * rejection policy throws RejectedExecutionException.
     */
    private Executor executor = new ThreadPoolExecutor(1, 128, 1, TimeUnit.SECONDS, taskQueue);

    /**
     * Paths visited through navigateTo; historyIndex points at the entry being shown, and back and
     * forward only move this index.
     */
    private List<String> pathHistory = new ArrayList<>();
    private int historyIndex = 0;
    /**
     * Monitor the worker waits on while a failure dialog is open; the dialog's click listener sets
     * a flag and wakes it.
     */
    private Object lock = new Object();
    /**
     * Used by refresh, goHome and nearly every onPostExecute branch, so it must be set before the
     * first of these runs.
     */
    private TransferView callback;
    private SortOrder sortOrder;
    /**
     * Filled by the first HOME result, after which goHome answers from this cache without touching
     * the session.
     */
    private String homePath;
    private SizeCallback sizeCallback;
    /**
     * Set by navigation, refreshCurrentPath and the OPEN rollback; read as the working directory
     * by OPEN, rename, chmod and deleteItems.
     */
    private String currentPath;
    /**
     * Optional terminal channel; writeTo falls back to it when no channel is passed.
     */
    private TerminalSession sftpChannel;

    /**
     * Rejects a null session with NullPointerException; connection is stored without a check.
     */
    public ConnectResult(FileSystemSession session, long connectionId, Connection connection){
        if (session == null)
            throw new NullPointerException("Sftp Session cannot be null");

        this.session = session;
        this.connectionId = connectionId;
        this.connection = connection;
    }

    public ConnectResult(FileSystemSession session, long connectionId, Connection connection, TerminalSession sftpChannel){
        this(session, connectionId, connection);
        this.sftpChannel = sftpChannel;
    }

    public long getConnectionId(){
        return connectionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setCallback(TransferView callback){
        this.callback = callback;
    }

    /**
     * Passes no channel, so the text goes to the stored sftpChannel; returns false only when that
     * field is null.
     */
    public boolean isSessionOpen(String text){
        return writeTo(text, (TerminalSession) null);
    }


    /**
     * An explicit channel wins over the stored one; with neither, nothing is written and the
     * result is false.
     */
    public boolean writeTo(String text, TerminalSession channel) {
        boolean isSended = true;
        if (channel != null) {
            channel.write(text);
        } else if (sftpChannel != null) {
            sftpChannel.write(text);
        } else {
            isSended = false;
        }
        return isSended;
    }

    public TerminalSession getActiveSession() {
        return sftpChannel;
    }

    /**
     * Replaces currentPath with whatever session.currentTime() returns and hands back the same
     * value.
     */
    public String refreshCurrentPath() {
        return currentPath = session.currentTime();
    }

    /**
     * Shows the cached currentPath as is; it makes no session call, so it shows stale data until a
     * navigation or refreshCurrentPath updates the field.
     */
    public void refresh(){
        AppLogger.info("SftpManager", "getCurrentPath = " + currentPath);
        callback.showMessage(currentPath);
    }

    /**
     * The first call queues a HOME task whose onPostExecute caches homePath and shows it; later
     * calls show the cached value at once.
     */
    public void goHome(){
        if (homePath == null){
            new SftpOperationTask().execute(executor, SFTP_OPERATION_HOME);
        } else {
            callback.showWarning(homePath);
        }
    }

    /**
     * Repeats the last listing with the saved sort order; before any listFiles call it does
     * nothing.
     */
    public void cancel() {
        if (sortOrder != null) {
            listFiles(sortOrder);
        }
    }

    /**
     * The order is saved in a field because the OPEN task reads sortOrder when it runs, not when
     * it is queued.
     */
    public void listFiles(SortOrder order){
        sortOrder = order;
        new SftpOperationTask().execute(executor, SFTP_OPERATION_OPEN);
    }

    /**
     * Unlike loadPath, a successful result here is added to pathHistory in onPostExecute.
     */
    public void navigateTo(String path) {
        new SftpOperationTask().execute(executor, SFTP_OPERATION_NAVIGATE, path);
    }

    /**
     * Changes directory without touching pathHistory, so back and forward can revisit entries
     * without adding new ones.
     */
    private void loadPath(String path){
        new SftpOperationTask().execute(executor, SFTP_OPERATION_LOAD_CHILDREN, path);
    }

    /**
     * No bounds check: callers should test hasForward first, or pathHistory.get throws
     * IndexOutOfBoundsException.
     */
    public void goForward(){
        historyIndex++;
        loadPath(pathHistory.get(historyIndex));
    }

    /**
     * Clamps only the upper end; called with historyIndex at 0, it would ask for index -1, so
     * hasBack must be checked first.
     */
    public void goBack(){
        historyIndex--;
        if (historyIndex >= pathHistory.size())
            historyIndex = pathHistory.size() -1;
        loadPath(pathHistory.get(historyIndex));
    }

    public boolean hasForward(){
        return historyIndex < pathHistory.size()-1;
    }

    public boolean hasBack(){
        return historyIndex > 0 && pathHistory.size() > 0;
    }

    // API

    public void deleteItems(List<FileModel> models) {
        // The models are resolved against the current directory, not a path passed by the caller.
        new SftpOperationTask(models).execute(executor, SFTP_OPERATION_DELETE, currentPath);
    }

    public void createDirectory(String name) {
        new SftpOperationTask().execute(executor, SFTP_OPERATION_CREATE_DIRECTORY, name);
    }

    public void rename(String oldName, String updatedName) {
        new SftpOperationTask().execute(executor, SFTP_OPERATION_RENAME, oldName, updatedName);
    }

    public void transfer(String from, List<FileModel> items, String to, ProgressListener progressMonitor) {
        // Queues the DOWNLOAD code, whose branch totals sizes with session.calculateSize and
        // copies each item with transferFile from from to to.
        new SftpOperationTask(items, progressMonitor).execute(executor, SFTP_OPERATION_DOWNLOAD, from, to);
    }

    public void download(String from, List<FileModel> items, String to, ProgressListener progressMonitor) {
        // Queues the UPLOAD code, whose branch totals with calculateLocalSize and walks from with
        // listFilesRecursive before calling uploadDirectory.
        new SftpOperationTask(items, progressMonitor).execute(executor, SFTP_OPERATION_UPLOAD, from, to);
    }

    public void changePermissions(String file, int permissions) {
        new SftpOperationTask().execute(executor, SFTP_OPERATION_CHMOD, file, permissions);
    }

    public void calculateSize(String currentPath, List<FileModel> items, SizeCallback calback) {
        // The callback is kept in a shared field, so a later call replaces the one that the
        // CALCULATE_SIZE result is handed to.
        sizeCallback = calback;
        new SftpOperationTask(items).execute(executor, SFTP_OPERATION_CALCULATE_SIZE, currentPath);
    }

    /**
     * One task per command; the first execute parameter is the operation code and the rest are
     * that operation's arguments.
     */
    private class SftpOperationTask extends SftpAsyncTask<Object, Object, Object> {

        /**
         * Set from each failing session call; onProgressUpdate reads it to fill the failure dialog
         * and OPEN's onPostExecute hands it to showTransfers.
         */
        private String errorMessage = "";
        private ProgressListener progressMonitor;
        private List<FileModel> items;
        private int operation;
        /**
         * Set only by the click listener; skipAll is not cleared by resetFlags, so once chosen it
         * holds for the rest of this task.
         */
        private boolean skipped = false;
        private boolean skipAll = false;
        private boolean retry = false;
        private boolean cancelled = false;
        /**
         * Path of the failed item, set just before publishProgress so the dialog can name it.
         */
        private String progressPath = "";

        public SftpOperationTask() {
        }

        public SftpOperationTask(List<FileModel> items) {
            this.items = items;
        }

        public SftpOperationTask(List<FileModel> items, ProgressListener progressMonitor) {
            this(items);
            this.progressMonitor = progressMonitor;
        }

        @Override
        protected Object doInBackground(Object... params) {

                // Kept in a field because onProgressUpdate and onPostExecute switch on it; it can
                // be replaced by the connection-lost code below.
                operation = (int) params[0];
                String from = "";
                String to = "";
                int permissions = 0;
                // These codes carry a path in params[1] and, for rename and the copy codes, a
                // second string in params[2]; OPEN, HOME and REFRESH take no arguments.
                if (operation == SFTP_OPERATION_NAVIGATE ||
                        operation == SFTP_OPERATION_LOAD_CHILDREN ||
                        operation == SFTP_OPERATION_CREATE_DIRECTORY ||
                        operation == SFTP_OPERATION_RENAME ||
                        operation == SFTP_OPERATION_DOWNLOAD ||
                        operation == SFTP_OPERATION_UPLOAD ||
                        operation == SFTP_OPERATION_CALCULATE_SIZE ||
                        operation == SFTP_OPERATION_DELETE) {
                    from = (String) params[1];
                    if (params.length > 2) {
                        to = (String) params[2];
                    }
                } else if (operation == SFTP_OPERATION_CHMOD) {
                    from = (String) params[1];
                    permissions = (int) params[2];
                }
                // Checked after argument parsing, so a disconnected session still needs
                // well-formed params for chmod and the path codes.
                if (!session.isConnected()) {
                    operation = SESSION_MESSAGE_CONNECTION_LOST;
                    return false;
                }
                switch (operation){
                    case SFTP_OPERATION_NAVIGATE:
                    case SFTP_OPERATION_LOAD_CHILDREN:
                        // An empty result counts as failure and returns null, which the NAVIGATE
                        // post step ignores; on success the code breaks out to return
                        // session.currentTime().
                        String result = session.changeDirectory(from);
                        if (TextUtils.isEmpty(result)){
                            return null;
                        } else {
                            currentPath = result;
                        }
                        break;
                    case SFTP_OPERATION_OPEN:
                        List<FileModel> children = new ArrayList<>();
                        // listFiles fills children and returns an error text, empty on success;
                        // the list is returned either way so the screen gets whatever was read.
                        errorMessage = session.listFiles(sortOrder, children, currentPath);
                        if (TextUtils.isEmpty(errorMessage)){
                            return children;
                        } else {
                            // Rolls back to an earlier history entry: with historyIndex 3 and four
                            // entries, the index becomes 2, the session returns to entry 2 and
                            // entry 3 is removed; indexes 0 and 1 both fall back to entry 0, and
                            // an empty history makes get throw.
                            historyIndex = historyIndex > 1 ? historyIndex - 1 : 0;
                            session.changeDirectory(pathHistory.get(historyIndex));
                            currentPath = pathHistory.get(historyIndex);
                            pathHistory.remove(Math.min(historyIndex + 1, pathHistory.size() - 1));
                        }
                        return children;

                    case SFTP_OPERATION_REFRESH:
                        break;

                    case SFTP_OPERATION_CREATE_DIRECTORY:
                        return session.createDirectory(from);

                    case SFTP_OPERATION_RENAME:
                        return session.renameFile(currentPath, from, to);

                    case SFTP_OPERATION_CHMOD:
                        return session.changePermissions(currentPath, from, permissions);

                    case SFTP_OPERATION_DELETE:
                        // One listener serves every failure dialog of this run, since the flags it
                        // sets are fields of this task.
                        final View.OnClickListener listener = createClickListener();
                        items = session.listDirectory(from, items);
                        // listDirectory expands the selection, and deletion then runs in the
                        // reverse of the order it returned.
                        Collections.reverse(items);
                        for (FileModel file : items) {
                            AppLogger.debug("Delete Models", file.getName());
                        }
                        // The count is fixed before the loop; a retry steps i back rather than
                        // changing the list.
                        int counter = items.size();
                        for (int i = 0; i < counter; i++) {
                            resetFlags();
                            FileModel item = items.get(i);
                            errorMessage = session.deleteFile(from, item.getName(), item.isDirectory());
                            // Waits only when this item failed and skip-all has not been chosen;
                            // the click listener sets a flag and calls notifyAll under the same
                            // lock to resume the loop.
                            synchronized (lock) {
                                if (!TextUtils.isEmpty(errorMessage) && !skipAll) {
                                    progressPath = String.format("%s/%s", session.currentTime(), item.getName());
                                    publishProgress(listener);
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Retry steps i back so the loop's i++ repeats the same item (a
                            // failure at i = 2 reruns index 2); skip moves on; cancel stops the
                            // whole delete.
                            if (!skipped && !skipAll) {
                                if (retry) {
                                    i--;
                                } else if (cancelled) {
                                    return "";
                                }
                            }
                        }
                        return "";
                    case SFTP_OPERATION_HOME:
                        return session.getHomeDirectory();

                    case SFTP_OPERATION_CALCULATE_SIZE:
                        return session.calculateSize(from, items);
                    case SFTP_OPERATION_DOWNLOAD:
                        // Totals the original selection before listDirectory expands it, so the
                        // progress monitor knows the full size up front.
                        long totalSize = session.calculateSize(from, items);
                        progressMonitor.setTotalSize(totalSize);
                        items = session.listDirectory(from, items);
                        for (FileModel file : items) {
                            AppLogger.debug("Copy to local", file.getName());
                        }
                        final View.OnClickListener cl = createClickListener();
                        // The loop also stops as soon as the progress listener reports it is no
                        // longer running.
                        for (int i = 0; i < items.size() && progressMonitor.isRunning(); i++) {
                            resetFlags();
                            FileModel item = items.get(i);
                            errorMessage = session.transferFile(from, item.getName(), item.isDirectory(), to, progressMonitor);
                            synchronized (lock) {
                                if (!TextUtils.isEmpty(errorMessage) && !skipAll) {
                                    progressPath = String.format("%s/%s", session.currentTime(), item.getName());
                                    publishProgress(cl);
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (!skipped && !skipAll) {
                                if (retry) {
                                    i--;
                                } else if (cancelled) {
                                    // Cancel breaks out, so the expanded list is still logged and
                                    // "" returned, where delete and upload return at once.
                                    break;
                                }
                            }
                        }
                        for (FileModel file : items) {
                            AppLogger.debug("Copy file", file.getName());
                        }
                        return "";
                    case SFTP_OPERATION_UPLOAD:
                        // Sizes come from the local side and the list from a recursive walk of
                        // from.
                        long localSize = session.calculateLocalSize(from, items);
                        progressMonitor.setTotalSize(localSize);
                        items = session.listFilesRecursive(from, items);
                        final View.OnClickListener clBtn = createClickListener();
                        for (FileModel file : items) {
                            AppLogger.debug("Copy from local", file.getName());
                        }
                        for (int i = 0; i < items.size() && progressMonitor.isRunning(); i++) {
                            resetFlags();
                            String result1;
                            FileModel item = items.get(i);
                            if (!item.isDirectory()) {
                                // A file goes into its parent folder on the target: to "/remote"
                                // with name "docs/a.txt" gives "/remote/docs/"; a name with no
                                // slash gives index -1 and "/remote/".
                                int i1 = item.getName().lastIndexOf("/");
                                result1 = String.format("%s/%s", to, item.getName().substring(0, i1 + 1));
                            } else {
                                result1 = String.format("%s/%s", to, item.getName());
                            }
                            errorMessage = session.uploadDirectory(String.format("%s/%s", from, item.getName()), item.isDirectory(), result1, progressMonitor);
                            synchronized (lock) {
                                if (!TextUtils.isEmpty(errorMessage) && !skipAll) {
                                    // Names the local source path, whereas delete and download
                                    // report session.currentTime() joined with the item name.
                                    progressPath = String.format("%s/%s", from, item.getName());
                                    publishProgress(clBtn);
                                    try {
                                        lock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            if (!skipped && !skipAll) {
                                if (retry) {
                                    i--;
                                } else if (cancelled) {
                                    return "";
                                }
                            }
                        }
                        return "";
                    default: return null;
                }
                // Only NAVIGATE and LOAD_CHILDREN after a successful directory change, and
                // REFRESH, reach this line.
                return session.currentTime();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            View.OnClickListener l = (View.OnClickListener) values[0];
            switch (operation) {
                case SFTP_OPERATION_DELETE:
                    callback.showConfirm(errorMessage, progressPath, l);
                    break;
                case SFTP_OPERATION_DOWNLOAD:
                    callback.showOptionDialog(errorMessage, progressPath, l);
                    break;
                case SFTP_OPERATION_UPLOAD:
                    callback.showActionDialog(errorMessage, progressPath, l);
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            switch (operation) {
                case SFTP_OPERATION_CALCULATE_SIZE:
                    // Unboxes the Long from session.calculateSize; a null result here would throw
                    // NullPointerException.
                    sizeCallback.checkSize((Long) result);
                    break;
                case SFTP_OPERATION_CHMOD:
                    callback.showDialogText((String) result);
                    break;
                case SFTP_OPERATION_CREATE_DIRECTORY:
                    callback.showInfo((String)result);
                    break;
                case SFTP_OPERATION_DELETE:
                    // A null listener with an empty message marks the end of the run for the same
                    // dialog method used to report failures.
                    callback.showConfirm("", (String) result, null);
                    break;
                case SFTP_OPERATION_DOWNLOAD:
                    callback.showOptionDialog("", (String) result, null);
                    break;
                case SFTP_OPERATION_NAVIGATE:
                    String currentDir = (String) result;
                    if (result != null){
                        // Drops forward entries before recording the new path: with [a, b, c, d]
                        // and historyIndex 1, two removals leave [a, b].
                        if (!(historyIndex == pathHistory.size() -1)){
                            int counter = pathHistory.size();
                            for (int i = historyIndex + 1; i < counter; i++) {
                                pathHistory.remove(pathHistory.size()-1);
                            }
                        }
                        historyIndex++;
                        // The path is appended only if it differs from the last entry, so
                        // navigating to the same directory twice does not add a duplicate.
                        if (pathHistory.size() == 0 || !pathHistory.get(pathHistory.size()-1).equals(currentDir)){
                            pathHistory.add(currentDir);
                        }
                        callback.setLoading(!TextUtils.isEmpty(currentDir));
                    }
                    break;
                case SFTP_OPERATION_UPLOAD:
                    callback.showActionDialog("", (String) result, null);
                    break;
                case SFTP_OPERATION_LOAD_CHILDREN:
                    currentDir = (String) result;
                    callback.setLoading(!TextUtils.isEmpty(currentDir));
                    break;
                case SFTP_OPERATION_HOME:
                case SFTP_OPERATION_REFRESH:
                    currentDir = (String) result;
                    // The first HOME or REFRESH result seeds an empty history so back and forward
                    // have a starting point.
                    if (pathHistory.size() == 0)
                        pathHistory.add(currentDir);
                    if (operation == SFTP_OPERATION_REFRESH) {
                        callback.showMessage(currentDir);
                    } else {
                        homePath = currentDir;
                        callback.showWarning(currentDir);
                    }
                    break;
                case SFTP_OPERATION_RENAME:
                    callback.showError((String) result);
                    break;
                case SFTP_OPERATION_OPEN:
                    callback.showTransfers((List<FileModel>) result, errorMessage);
                    break;
                case SESSION_MESSAGE_CONNECTION_LOST:
                    // Passes the operation code itself, which at this point is always
                    // SESSION_MESSAGE_CONNECTION_LOST.
                    callback.showMessageRes(operation);
                    break;
            }
        }

        /**
         * Buttons other than the four handled leave every flag unset and send no notify, so the
         * worker keeps waiting.
         */
        private View.OnClickListener createClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    synchronized (lock) {
                        switch (view.getId()) {
                            case R.id.btnCancel:
                                cancelled = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnSkip:
                                skipped = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnSkipAll:
                                skipAll = true;
                                lock.notifyAll();
                                break;
                            case R.id.btnRetry:
                                retry = true;
                                lock.notifyAll();
                                break;
                        }
                    }
                }
            };
        }

        /**
         * Called before each item so a previous choice does not repeat; skipAll is deliberately
         * kept.
         */
        private void resetFlags() {
            skipped = false;
            retry = false;
            cancelled = false;
        }
    }
}
