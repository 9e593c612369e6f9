/*
 * Coordinates file work between two side-by-side SFTP panes: copying with a progress dialog,
 * opening files in external apps, renaming, and generating scp commands. A pane whose session id
 * is 0 is treated as local. Copies between two remote panes go through a temp folder on external
 * storage in two legs, and the uploadPending flag records that the first leg has started. Above a
 * size limit taken from preferences, the user may instead run a generated scp command. Opening a
 * remote file sets downloadPending, copies the file into the temp folder, opens it when the
 * transfer ends, and on return with request code 7 offers to send it back. setFragments must be
 * called before any method that looks up the other pane.
 */
package com.server.auditor.ssh.client.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogs;
import com.server.auditor.ssh.client.sftp.SftpFileSystemFragment;
import com.server.auditor.ssh.client.sftp.SftpFragment;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferManager {

    /**
     * Temp folder used for staged relays and for remote files being opened; the path is built once
     * from external storage when the class loads, and clearTempFolder empties it.
     */
    private static final String TEMP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Server_Auditor_Temp";

    /**
     * Both panes. Each "other pane" lookup returns the first entry not equal to the given pane, so
     * this list must be set before any transfer or other-host call.
     */
    private List<Fragment> fragments;

    /**
     * True from the user confirming that a remote file should be opened until the viewer returns
     * or no viewer is found; while it is true, targets become the temp folder and the end of a
     * transfer opens the file.
     */
    private boolean downloadPending = false;
    /**
     * Full path of the file being opened, set together with downloadPending and read back by
     * openWithExternalApp(null) and onActivityResult.
     */
    private String localFilePath;
    private String tempFolderPath;

    /**
     * Preference key whose value is an index into the max_scp_size string array, not a byte count.
     */
    private String MAX_SIZE_KEY = "Max_size_limit_scp";
    /**
     * Set once the first leg of a relay into the temp folder has started; the next startTransfer
     * then sends the staged files on from the temp folder and clears the flag.
     */
    private boolean uploadPending = false;
    private SftpDialogs confirmDialogs = new SftpDialogs();
    /**
     * Reused across transfers until clearProgressDialog nulls it.
     */
    private AlertDialog progressDialog;
    private ProgressListener progressListener;
    /**
     * Pane whose file is being opened; onActivityResult uses it to offer the temp copy back.
     */
    private SftpFileSystemFragment transferHost;
    /**
     * Used to start the external viewer, so the result with request code 7 comes back through this
     * fragment.
     */
    private Fragment fragment;

    public TransferManager(SftpFragment fragment) {
        this.fragment = fragment;
    }

    public AlertDialog getDialog() {
        return progressDialog;
    }

    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    /**
     * Current path of the first pane other than host. Throws NullPointerException when no other
     * pane is listed, and also when setFragments was never called.
     */
    private String getRemotePath(final SftpFileSystemFragment host) {
        for (Fragment fragment : fragments) {
            if (!host.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getCurrentPath();
            }
        }
        throw new NullPointerException();
    }

    /**
     * Returns the other pane's session id, or 0 when there is none; startTransfer reads a nonzero
     * value as meaning the other pane is remote.
     */
    public long getRemoteSize(final SftpFileSystemFragment host) {
        for (Fragment fragment : fragments) {
            if (!host.equals(fragment)) {
                return ((SftpFileSystemFragment) fragment).getSessionId();
            }
        }
        return 0;
    }

    /**
     * Same lookup as getRemotePath, returning the pane itself.
     */
    private SftpFileSystemFragment getOtherHost(final SftpFileSystemFragment host) {
        for (Fragment fragment : fragments) {
            if (!host.equals(fragment)) {
                return (SftpFileSystemFragment) fragment;
            }
        }
        throw new NullPointerException();
    }

    public void cancelTransfer(final SftpFileSystemFragment host) {
        host.getPresenter().cancel();
    }

    public void cancelOtherTransfer(final SftpFileSystemFragment host) {
        getOtherHost(host).getPresenter().cancel();
    }

    /**
     * Wraps one file in a list so it follows the same route as multi-file transfers.
     */
    public void queueFile(final SftpFileSystemFragment host, final FileModel file) {
        List<FileModel> files = new ArrayList<>();
        files.add(file);

        startTransfer(host, files);
    }

    /**
     * Picks a route by which panes are remote. A local host hands the work to the other pane's
     * download. When both panes are remote, transferIfNeeded decides. A remote host with a local
     * other pane copies directly with its own transfer.
     */
    public void startTransfer(final SftpFileSystemFragment host, final List<FileModel> files) {
        // Computed first because downloadPending redirects the target to the temp folder.
        final String targetPath = getTargetPath(host);

        final View progressLayout = LayoutInflater.from(host.getActivity()).inflate(
                R.layout.progress_layout, null);

        // A fresh layout and listener on each call; the listener writes into this layout, which
        // the dialog only displays when it is built anew after clearProgressDialog.
        progressListener = createProgressListener(host, progressLayout);

        showProgressDialog(host.getActivity(), progressLayout);

        if (host.getSessionId() == 0){
            if (!uploadPending){
            }

            // Here uploadPending means the queued file already sits in the temp folder, set by the
            // upload button in onActivityResult, so transferFromTemp reads from there.
            transferFromTemp(host, files, targetPath, progressListener);
        } else {
            if (getRemoteSize(host) != 0) {
                transferIfNeeded(host, files, targetPath, progressListener);
            } else {
                host.getPresenter().transfer(
                        host.getCurrentPath(), files, targetPath, progressListener);
            }
        }
    }

    /**
     * Both panes are remote, and there are three cases: the second leg of a relay (uploadPending),
     * a normal copy that needs a size check, or copying a file to open it (downloadPending).
     */
    private void transferIfNeeded(final SftpFileSystemFragment host, final List<FileModel> files,
                                  final String targetPath, final ProgressListener progressListener) {
        if (uploadPending) {
            // Cleared before starting, so a later transfer begins a new relay instead of repeating
            // the second leg.
            uploadPending = false;
            downloadToTemp(host, files, targetPath, progressListener);
        } else {
            if (!downloadPending) {
                transferWithSizeCheck(host, files, targetPath, progressListener);
            } else {
                // Opening a file: the target is already the temp folder, so a direct copy
                // suffices.
                host.getPresenter().transfer(
                        host.getCurrentPath(), files, targetPath, progressListener);
                uploadPending = false;
            }
        }
    }

    /**
     * The presenter computes the total size asynchronously, and the decision is made in checkSize.
     */
    private void transferWithSizeCheck(final SftpFileSystemFragment host, final List<FileModel> files,
                                       final String targetPath, final ProgressListener progressListener) {
        host.getPresenter().calculateSize(host.getCurrentPath(), files, new SizeCallback() {
            @Override
            public void checkSize(long size) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(host.getActivity());
                String[] sizes = host.getActivity().getResources().getStringArray(R.array.max_scp_size);
                // A missing preference uses the middle entry; a five-entry array, for example,
                // gives index 2. parseSize turns the entry text into bytes.
                long maxSize = parseSize(sizes[preferences.getInt(MAX_SIZE_KEY,
                        sizes.length / 2)]);

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Negative button: relay through the temp folder despite the size.
                            case DialogInterface.BUTTON_NEGATIVE:
                                uploadFromTemp(host, files, targetPath, progressListener);
                                break;

                            // Positive button: drop the progress dialog and offer an scp command
                            // instead. buildScpCommand treats the URI from confirmDialogs.getUri()
                            // as the machine that runs scp.
                            case DialogInterface.BUTTON_POSITIVE:
                                progressDialog.dismiss();
                                clearProgressDialog();
                                dialog.cancel();

                                String message = buildScpCommand(host, files, targetPath, confirmDialogs.getUri());

                                showScriptDialog(message);
                                break;
                        }
                    }
                };

                // Above the limit the user chooses between relaying and scp; at or below it the
                // relay starts at once.
                if (size > maxSize) {
                    // Cancelling the scp dialog also removes the progress dialog that
                    // startTransfer already showed.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                clearProgressDialog();
                            }
                        }
                    };

                    confirmDialogs.showScpDialog(host,
                            dialogClickListener,
                            onCancelListener, getOtherHost(host));
                } else {
                    uploadFromTemp(host, files, targetPath, progressListener);
                }
            }

            // Example: "10 MB" gives 10 * 1024 * 1024 = 10485760 bytes. An unrecognised unit
            // leaves the bare number as bytes.
            private long parseSize(String size) {
                String[] values = size.split("\\ ");
                Long value = 0L;
                try {
                    value = Long.parseLong(values[0]);
                } catch (Exception e) {
                    // an unparsable size counts as zero
                }
                if (values.length > 1) {
                    if (values[1].equals("kB")) {
                        value = value * 1024;
                    } else if (values[1].equals("MB")) {
                        value = value * 1024 * 1024;
                    } else if (values[1].equals("GB")) {
                        value = value * 1024 * 1024 * 1024;
                    }
                }

                // A zero from bad text or a literal 0 becomes Long.MAX_VALUE, so no size exceeds
                // the limit.
                if (value == 0){
                    AppLogger.warn("SFTP", "Possible incorrect settedSize");
                    value = Long.MAX_VALUE;
                }

                return value;
            }

            // Shows the generated command in an editable field; the positive button runs whatever
            // text the field holds after any edits.
            private void showScriptDialog(String message) {
                final LinearLayout input = (LinearLayout) LayoutInflater.from(host.getActivity()).inflate(
                        R.layout.edit_text_dialog, null);
                final EditText text = (EditText) input.findViewById(R.id.editTextDialog);
                text.setText(message);

                confirmDialogs.createDialog(host,
                        R.string.script, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        InputMethodManager imm = (InputMethodManager) host.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // Hides the keyboard opened for the edit field before
                                        // dismissing.
                                        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                        dialog.dismiss();
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String commandText = text.getText().toString();

                                        runRemoteCommand(host, commandText);

                                        dialog.cancel();
                                        break;

                                }
                            }
                        }, text, input);

            }
        });
    }

    /**
     * The uri argument is the machine that runs scp. Each side that is not that machine gets a
     * user@host: prefix and, when its port is not 22, a -P flag. Example: running on the host
     * pane's machine and copying to the other pane on port 2222 adds "-P 2222" and a user@host:
     * prefix only on the target.
     */
    private String buildScpCommand(final SftpFileSystemFragment host, final List<FileModel> files, final String targetPath, URI uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("scp ");

        final URI remoteUri = getOtherHost(host).getPresenter().getConnection().getUri();
        final URI localUri = host.getPresenter().getConnection().getUri();

        fragment.getActivity();
        // A null URI means scp runs on the host pane's machine.
        if (uri == null) {
            uri = localUri;
        }

        if (!uri.equals(localUri) && localUri.getPort() != 22)
            builder.append("-P ").append(localUri.getPort()).append(" ");
        if (!uri.equals(remoteUri) && remoteUri.getPort() != 22)
            builder.append("-P ").append(remoteUri.getPort()).append(" ");


        // One -r is enough once any selected entry is a directory.
        for (FileModel file : files) {
            if (file.isDirectory()) {
                builder.append("-r ");
                break;
            }
        }

        // Sources on another machine: each path is quoted, then the whole list is quoted again so
        // it travels as one user@host: argument.
        if (!uri.equals(localUri)) {
            StringBuilder sources = new StringBuilder();
            for (FileModel file : files) {
                sources.append(shellQuote(host.getCurrentPath() + "/" + file.getName())).append(" ");
            }
            builder.append(localUri.getUserInfo()).append("@").append(localUri.getHost()).append(":")
                    .append(shellQuote(sources.toString())).append(" ");
        } else {
            for (FileModel file : files) {
                builder.append(shellQuote(host.getCurrentPath() + "/" + file.getName())).append(" ");
            }
        }

        // A target on another machine is quoted twice: the outer quotes are removed by the shell
        // running scp, and the inner ones by the shell on the target machine.
        if (!uri.equals(remoteUri))
            builder.append(remoteUri.getUserInfo()).append("@").append(remoteUri.getHost()).append(":").append(shellQuote(shellQuote(targetPath)));
        else builder.append(shellQuote(targetPath));

        return builder.toString();
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' (close, escaped quote, reopen).
     * Example: it's becomes 'it'\''s'.
     */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Second leg of a relay: the other pane's presenter gets the temp folder in the first slot,
     * the one where transfer receives the source directory, and targetPath as the destination.
     */
    private void downloadToTemp(final SftpFileSystemFragment host, final List<FileModel> files,
                                final String targetPath, final ProgressListener progressListener) {
        File temp = new File(TEMP_DIR);
        boolean success = false;
        if (!temp.exists()) {
            success = temp.mkdir();
        } else {
            success = true;
        }
        if (success) {
            getOtherHost(host).getPresenter().download(temp.getAbsolutePath(), files,
                    targetPath, progressListener);
        }

    }

    /**
     * First leg of a relay: copies the selection from the host pane's current path into the temp
     * folder and sets uploadPending for the second leg. If the folder can't be created, a toast is
     * shown and the flag is left unchanged.
     */
    protected void uploadFromTemp(final SftpFileSystemFragment host, final List<FileModel> files,
                                  final String targetPath, final ProgressListener progressListener) {
        File temp = new File(TEMP_DIR);
        boolean success;
        if (!temp.exists()) {
            success = temp.mkdir();
        } else {
            success = true;
        }
        if (success) {
            host.getPresenter().transfer(host.getCurrentPath(), files,
                    temp.getAbsolutePath(), progressListener);
            uploadPending = true;
        } else {
            Toast.makeText(
                    host.getActivity(),
                    R.string.sftp_toast_tem_folder_creation_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Host pane is local, so the other pane's presenter does the copy. It reads from the temp
     * folder when a staged file is being sent back, otherwise from the host's current path.
     */
    private void transferFromTemp(final SftpFileSystemFragment host, final List<FileModel> files,
                                  final String targetPath, final ProgressListener progressListener) {
        if (uploadPending) {
            getOtherHost(host).getPresenter().download(TEMP_DIR,
                    files, targetPath, progressListener);
            uploadPending = false;
        } else {
            getOtherHost(host).getPresenter().download(host.getCurrentPath(),
                    files, targetPath, progressListener);
        }
    }

    /**
     * During an open-file flow the target is the temp folder, so the file lands where
     * localFilePath points.
     */
    private String getTargetPath(final SftpFileSystemFragment host) {
        final String targetPath;
        if (!downloadPending) {
            targetPath = getRemotePath(host);
        } else {
            targetPath = tempFolderPath;
        }
        return targetPath;
    }

    /**
     * Built once and then reused. Back presses don't close it, so it closes only through its
     * Cancel button or through the cancel listener of the scp dialog.
     */
    private void showProgressDialog(final Context context, final View progressLayout) {
        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.sftp_transfer_title);
            builder.setView(progressLayout);
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stops the listener, so its next count returns false, and abandons a
                    // half-finished relay.
                    if (progressListener != null) {
                        progressListener.cancel();
                    }
                    uploadPending = false;
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(/** Dialog cancel **/ new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Nulling the field makes the next showProgressDialog build a new dialog
                    // around that call's fresh layout.
                    progressDialog.dismiss();
                    clearProgressDialog();
                }
            });

            progressDialog = builder.create();
        }
        progressDialog.show();
    }

    /**
     * Binds progress callbacks to the dialog views. The per-file bar uses the size given to init,
     * and the overall bar uses setTotalSize. All view updates are posted to the UI thread.
     */
    private ProgressListener createProgressListener(final SftpFileSystemFragment host,
                                                    final View progressLayout) {
        final TextView title = (TextView) progressLayout.findViewById(R.id.spiner_dropdown_title);
        title.setEllipsize(null);
        title.setSingleLine(false);
        final TextView from = (TextView) progressLayout.findViewById(R.id.tvTransferFrom);
        final TextView to = (TextView) progressLayout.findViewById(R.id.tvTransferTo);

        final TextView subLeft = (TextView) progressLayout.findViewById(R.id.textViewSubLeftAt);
        final TextView today = (TextView) progressLayout.findViewById(R.id.textViewToday);
        final ProgressBar subscriptBar = (ProgressBar) progressLayout.findViewById(R.id.progressBarSubscript);

        final TextView totalText = (TextView) progressLayout.findViewById(R.id.textViewTotal);
        final TextView currentText = (TextView) progressLayout.findViewById(R.id.textViewCurrent);
        final ProgressBar additionalBar = (ProgressBar) progressLayout.findViewById(R.id.additionalProgressBar);

        return new ProgressListener() {

            // progress and scale track the current file; expectedSize and accumulated track the
            // whole batch and are not reset by init.
            private float progress;
            private float scale;
            private long expectedSize = 0;
            private float accumulated = 0;
            private boolean running = true;

            @Override
            public void cancel() {
                running = false;
            }

            @Override
            public boolean isRunning() {
                return running;
            }


            @Override
            public void init(final int arg0, final String path1, final String path2, final long size) {
                progress = 0;
                scale = 1;

                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        title.setVisibility(View.GONE);
                        ((View) additionalBar.getParent()).setVisibility(View.VISIBLE);

                        from.setText(path1);
                        to.setText(path2);
                        subLeft.setVisibility(View.VISIBLE);
                        subLeft.setText(formatSize(size, true));
                        scale = size;
                        today.setVisibility(View.VISIBLE);
                        today.setText(String.valueOf(0));

                        subscriptBar.setMax(100);

                        // For a one-file batch the total equals the file size, so the second bar
                        // would repeat the first and is hidden.
                        if (expectedSize == scale) {
                            additionalBar.setVisibility(View.GONE);
                            currentText.setVisibility(View.GONE);
                        } else {
                            additionalBar.setVisibility(View.VISIBLE);
                            additionalBar.setMax(100);

                            totalText.setText(formatSize(expectedSize, true));
                        }
                    }
                });

                AppLogger.debug("SFTP Loading", String.format("Init : arg0 = %d, path1 = %s, path2 = %s", arg0, path1, path2));
            }

            @Override
            public void end() {
                // Once a remote file being opened reaches the temp folder, it is opened with an
                // external app through localFilePath.
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadPending) {
                            openWithExternalApp(fragment, null);
                        }
                    }
                });

                AppLogger.debug("SFTP Loading", "end");
            }

            @Override
            public boolean count(final long arg0) {
                host.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress += arg0;

                        // Example: scale 2000 with 500 bytes so far gives 25%. A zero-size file
                        // gives 0/0 = NaN, which rounds to 0, or a positive count over 0 =
                        // Infinity, which is clamped to 100.
                        int percent = Math.round(progress / scale * 100);

                        if (percent > 100) {
                            percent = 100;
                        }

                        today.setText(percent + "%");

                        if (subscriptBar.isIndeterminate()) {
                            subscriptBar.setIndeterminate(false);
                        }

                        subscriptBar.setProgress(percent);

                        accumulated += arg0;

                        // expectedSize stays 0 when setTotalSize was never called, and the overall
                        // bar is left alone. Example: 2000 of 8000 bytes gives 25%.
                        if (expectedSize != 0) {

                            int totalPercent = Math.round(accumulated / expectedSize * 100);

                            currentText.setText(totalPercent <= 100 ? totalPercent + "%" : "100%");

                            if (additionalBar.isIndeterminate()) {
                                additionalBar.setIndeterminate(false);
                            }

                            additionalBar.setProgress(totalPercent <= 100 ? totalPercent : 100);
                        }
                    }
                });
                AppLogger.debug("SFTP Loading", "Return value = " + Boolean.toString(running));

                // The UI update is posted, not awaited; false is returned once cancel() has run.
                return running;
            }

            @Override
            public void setTotalSize(long val) {
                expectedSize = val;
            }
        };
    }

    /**
     * A pane with session id 0 is local, and its files open directly; a remote file is first
     * copied to the temp folder after the user confirms.
     */
    public void openFile(final SftpFileSystemFragment host, final FileModel file) {
        boolean isCurrentHostLocal = (host.getSessionId() == 0);
        if (isCurrentHostLocal) {
            final String filePath = host.getCurrentPath() + File.separator + file.getName();
            openWithExternalApp(fragment, filePath);
        } else {
            downloadFile(host, file);
        }
    }

    private void downloadFile(final SftpFileSystemFragment host , final FileModel file) {
        // All open-file state is set before queueFile, because getTargetPath and the listener's
        // end read it.
        confirmDialogs.createDialog(
                host,
                R.string.sftp_remote_file_action_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadPending = true;
                        File temp = new File(TEMP_DIR);
                        boolean success;
                        if (!temp.exists()) {
                            success = temp.mkdir();
                        } else {
                            success = true;
                        }
                        if (success) {
                            tempFolderPath = temp.getAbsolutePath();
                            localFilePath = String.format("%s/%s", temp.getAbsolutePath(), file.getName());

                            transferHost = host;

                            queueFile(host, file);
                        } else {
                            // Reset so later transfers go to their normal targets.
                            downloadPending = false;
                            Toast.makeText(host.getActivity(),
                                    R.string.sftp_toast_tem_folder_creation_error, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                },
                null,
                null);
    }

    /**
     * A null filePath_ means the remote file currently being opened, at localFilePath.
     */
    private void openWithExternalApp(final Fragment fragment,
                                     final String filePath_) {
        final String filePath;

        if (filePath_ == null) {
            filePath = localFilePath;
        } else {
            filePath = filePath_;
        }

        File file = new File(filePath);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // MIME type comes from the text after the last dot, lowercased; report.PDF, for example,
        // looks up pdf. A name with no dot is looked up whole, and unknown types fall back to
        // text/plain.
        String[] nameParts = file.getName().split("\\.");
        String type = mime.getMimeTypeFromExtension(nameParts[nameParts.length - 1].toLowerCase(Locale.US));
        if (type == null) {
            type = "text/plain";
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        Uri data;
        if(android.os.Build.VERSION.SDK_INT >= 24){
            data = FileProvider.getUriForFile(fragment.getActivity(), "com.server.auditor.ssh.client.fileprovider", file);
        } else {
            data =  Uri.fromFile(file);
        }

        intent.setDataAndType(data, type);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Request code 7 is the only one onActivityResult handles.
            fragment.startActivityForResult(intent, 7);
        } catch (ActivityNotFoundException e) {
            // No viewer: end the open-file flow so later transfers use their normal targets.
            downloadPending = false;
            Toast.makeText(fragment.getActivity(),
                    R.string.sftp_toast_wrong_file, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void renameFile(final SftpFileSystemFragment host, final String path) {
        final LinearLayout input = (LinearLayout) LayoutInflater.from(host.getActivity()).inflate(
                R.layout.edit_text_dialog, null);
        final EditText nameInput = (EditText) input.findViewById(R.id.editTextDialog);
        // Prefills the field with the last path segment; if split returns no parts, the field
        // stays empty.
        final String[] parts = path.split(File.separator);
        String currentName = "";
        if (parts.length != 0) {
            currentName = parts[parts.length - 1];
        }
        nameInput.setText(currentName);
        nameInput.setSelection(currentName.length());
        confirmDialogs.createDialog(
                host,
                R.string.sftp_rename_dialog_title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyRename(dialog, nameInput, parts, host, path);
                    }
                },
                nameInput,
                input
        );
    }

    private void applyRename(final DialogInterface dialog, final EditText nameInput,
                             final String[] parts, final SftpFileSystemFragment host, final String path) {
        // Empty input becomes "Untitled"; any other input is trimmed.
        String name = TextUtils.isEmpty(nameInput.getText().toString()) ?
                "Untitled" : nameInput.getText().toString().trim();
        parts[parts.length - 1] = name;

        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        host.getPresenter().rename(path, builder.toString());
        dialog.dismiss();

        // Shows the host's loading dialog while the rename runs, when the host has one.
        if (host.getLoadingDialog() != null) {
            host.getLoadingDialog().show(host.getChildFragmentManager());
        }
    }

    /**
     * Readable size: si uses 1000 with kB, MB and so on, otherwise 1024 with KiB, MiB and so on.
     * Example: 1536 gives "1.5 kB" with si and "1.5 KiB" without. Values below the unit print as
     * bytes, such as "999 B".
     */
    public static String formatSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp indexes the prefix string from 1; Long.MAX_VALUE gives exp 6, which is E, the last
        // prefix.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Call after dismissing, so the next transfer builds a dialog around its own new layout.
     */
    public void clearProgressDialog() {
        progressDialog = null;
    }

    public boolean isUploadPending() {
        return uploadPending;
    }

    /**
     * Deletes the temp folder's contents but keeps the folder itself.
     */
    public void clearTempFolder() {
        File temp = new File(TEMP_DIR);
        if (temp.isDirectory()) {
            File[] childs = temp.listFiles();
            for (File file : childs) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Their results
     * are not checked, and the return value reports only root.
     */
    private boolean deleteRecursively(final File root) {
        if (root.isDirectory()) {
            final File[] files = root.listFiles();
            for (File file : files) {
                deleteRecursively(file);
            }
        }
        return root.delete();
    }

    /**
     * After the viewer returns from an open started by downloadFile, lets the user upload the temp
     * copy back to the pane it came from or discard the temp folder.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7 && downloadPending) {
            // Cleared first, so the upload below targets the pane's current path instead of the
            // temp folder.
            downloadPending = false;

            final File localFile = new File(localFilePath);

            View layout = View.inflate(transferHost.getContext(), R.layout.sftp_dialog_temp_file, null);

            final Dialog dialog = confirmDialogs.createDialog(transferHost, R.string.sftp_local_temp_file_action,
                    null,
                    null,
                    layout);

            layout.findViewById(R.id.buttonUpload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the other pane is local (session id 0), startTransfer routes this
                    // through transferFromTemp. transferHost then reads the file from the temp
                    // folder into its own current path, which getRemotePath returns for the local
                    // pane.
                    uploadPending = true;

                    queueFile(getOtherHost(transferHost),
                            new FileModel(localFile.getName(),
                                    localFile.getAbsolutePath(),
                                    localFile.length(),
                                    localFile.isDirectory(), 0));
                    dialog.dismiss();
                }
            });

            layout.findViewById(R.id.buttonDiscard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discard deletes everything in the temp folder, not just this file.
                    clearTempFolder();
                    dialog.dismiss();
                }
            });
        }
    }

    public void showFileActions(final SftpFileSystemFragment host, final FileModel file) {
        confirmDialogs.showPermissionsDialog(host, file);
    }

    /**
     * Runs the command as a snippet followed by "&& exit", so the session ends once the command
     * succeeds.
     */
    private void runRemoteCommand(SftpFileSystemFragment host, String command) {

        SnippetItem item = new SnippetItem(null, command + " && exit\n", -1, true);

        Connection connection = confirmDialogs.getConnection();
        connection.getRemoteSshProperties().setSnippet(item);

        // From the terminal activity, always connect silently with the connection from the scp
        // dialog.
        if (host.getActivity() instanceof SshNavigationDrawerActivity) {
            SshConnector.connectSilently(host.getActivity(), connection);
        } else {
            // The chosen URI matches the host pane. If the host pane, or an other pane with the
            // same URI, reports an open session for the command, nothing more starts here;
            // otherwise a silent connection runs it.
            if (host.getPresenter().getConnection().getUri().equals(confirmDialogs.getUri())) {
                if (host.getPresenter().isSessionOpen(command) || (getOtherHost(host).getPresenter().getConnection().getUri().equals(confirmDialogs.getUri()) && getOtherHost(host).getPresenter().isSessionOpen(command))) {
                    return;
                } else {
                    SshConnector.connectSilently(host.getActivity(), connection);
                }
            } else {
                // The chosen URI matches the other pane, so its own connection carries the
                // snippet, unless it reports an open session for the command.
                if (getOtherHost(host).getPresenter().getConnection().getUri().equals(confirmDialogs.getUri())) {
                    if (!getOtherHost(host).getPresenter().isSessionOpen(command)) {
                        Connection remoteConnection = getOtherHost(host).getPresenter().getConnection();
                        remoteConnection.getRemoteSshProperties().setSnippet(item);
                        SshConnector.connectSilently(host.getActivity(), remoteConnection);
                    }
                } else {
                    SshConnector.connectSilently(host.getActivity(), connection);
                }
            }
        }
    }
}
