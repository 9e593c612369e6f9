/*
 * Shows a directory listing as a selectable list and turns taps, long presses and contextual-menu
 * actions into calls on the presenter given to setPresenter. Navigation takes two steps: a click
 * or navigateUp stores a child name in pendingPath, and showMessage later joins it to currentPath
 * and asks the presenter to navigate. showTransfers then swaps in the new list, hides the loading
 * dialog and stops the refresh spinner. onCreateView must run before setPresenter, because the
 * header controller is built from the inflated view. The adapter holds the selection, and the
 * action mode follows it, closing when the count drops to zero.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.hostpicker.HostAddressFormatter;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.adapters.hosts.HostsGroupAdapter.SortMode;
import com.server.auditor.ssh.client.transfer.ConnectResult;
import com.server.auditor.ssh.client.transfer.TransferCallback;
import com.server.auditor.ssh.client.transfer.TransferManager;
import com.server.auditor.ssh.client.transfer.TransferView;
import com.server.auditor.ssh.client.sftp.adapter.FileListAdapter;
import com.server.auditor.ssh.client.sftp.adapter.SftpHeaderController;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogs;
import com.server.auditor.ssh.client.sftp.ui.SftpLoadingFragment;
import com.server.auditor.ssh.client.util.ActivityColorizer;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SftpFileSystemFragment extends Fragment implements ActionMode.Callback,
        FileListAdapter.OnItemClickListener, FileListAdapter.OnItemLongClickListener {

    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private ImageView actionMenuHeader;
    /**
     * The same list object is handed to the adapter in setupRecyclerView, so setRemoteFiles clears
     * and refills it in place instead of reassigning the field.
     */
    private List<FileModel> remoteFiles = new ArrayList<>();
    private FileListAdapter adapter;
    /**
     * Last directory passed to showMessage and the prefix of every path built from a file name; it
     * stays empty until showMessage receives a non-null path.
     */
    private String currentPath = "";
    /**
     * Passed to every listFiles call; onCreateView loads it from preferences and
     * setHiddenFilesMode changes it.
     */
    private SortOrder hiddenFilesMode = SortOrder.Abc_show;
    /**
     * Child name stored by a click or navigateUp; showMessage uses it and clears it, and an error
     * in showTransfers also clears it.
     */
    private String pendingPath;
    /**
     * Set by showWarning and passed with currentPath to the header controller after each
     * successful listing.
     */
    private String pendingName;
    private HostPicker hostPicker;
    private HostListFragment.HostSelectListener hostPickerListener;
    /**
     * True from onCreateActionMode until onDestroyActionMode; it decides whether a tap toggles
     * selection or opens the item.
     */
    private boolean actionModeActive = false;
    private ActionMode actionMode;
    /**
     * Set when a long press opens action mode, so the first toggle cannot close it at once;
     * cleared after that toggle or by any tap in action mode.
     */
    private boolean longPressed;
    private SftpLoadingFragment loadingDialog = new SftpLoadingFragment();
    /**
     * Set by setLoading(true); cleared by an error in showTransfers or when a non-empty list
     * arrives.
     */
    private boolean emptyStateVisible = false;
    /**
     * Files picked for the send action, kept so showOptionDialog can restart the upload with the
     * same set.
     */
    private List<FileModel> selectedFiles = new ArrayList<>();
    private SftpLoadingFragment transferDialog = new SftpLoadingFragment();
    /**
     * Injected through setContextMenuHelper and used without null checks by menu actions, file
     * clicks and transfer results, so it must be set first.
     */
    private TransferManager contextMenuHelper;
    private SftpDialogs confirmDialog = new SftpDialogs();
    /**
     * Created on the first setPresenter call that has a view; later presenters only replace its
     * navigator.
     */
    private SftpHeaderController selectionHelper;
    private boolean terminalMode = false;
    /**
     * Set by setPresenter; the refresh listener and most callbacks use it without a null check.
     */
    private ConnectResult presenter;


    /**
     * A null list leaves the listing empty. Selections that no longer fit the new list are dropped
     * first, and if none remain while action mode is open, resetSelection closes the mode.
     */
    public void setRemoteFiles(List<FileModel> list) {
        remoteFiles.clear();
        if (list != null) {
            remoteFiles.addAll(list);
        }
        if (adapter != null) {
            adapter.removeStaleSelections();
            adapter.notifyDataSetChanged();
            boolean empty = adapter.getSelectedCount() == 0;
            if (empty && actionModeActive) {
                resetSelection();
            }
        }
        if (!remoteFiles.isEmpty() && emptyStateVisible) {
            emptyStateVisible = false;
        }
    }

    /**
     * Must be set before onCreateView, because the HostPicker receives it there.
     */
    public void setHostPickerListener(HostListFragment.HostSelectListener listener) {
        hostPickerListener = listener;
    }

    /**
     * Must be set before onCreateView: it picks the host picker's SortMode and is the only switch
     * that shows the script_path and put_path menu items.
     */
    public void setTerminalMode(boolean terminalMode) {
        this.terminalMode = terminalMode;
    }

    /**
     * Wires the view without touching presenter; setPresenter does the wiring that needs both the
     * view and a presenter.
     */
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup p, Bundle b) {
        super.onCreateView(i, p, b);
        View view = i.inflate(R.layout.sftp_file_system_fragment, p, false);
        SortMode sortMode = terminalMode ? SortMode.Terminal : SortMode.SFTP;
        hostPicker = new HostPicker(getActivity(), getChildFragmentManager(),
                R.id.host_picker_container, sortMode, hostPickerListener);
        hostPicker.bind((ViewGroup)view.findViewById(R.id.host_picker_root));
        hostPicker.setLabelFormatter(new HostAddressFormatter());
        setupRecyclerView(view);
        setupRefreshLayout(view);
        loadHiddenFilesSetting();
        return view;
    }

    private void loadHiddenFilesSetting() {
        Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference defaults to showing hidden files (Abc_show).
        boolean show = prefs.getBoolean("show_hidden_settings", true);
        hiddenFilesMode = show ? SortOrder.Abc_show : SortOrder.Abc_hide;
    }

    private void setupRecyclerView(View view) {
        adapter = new FileListAdapter(getActivity(), remoteFiles, this, this);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.sftp_recyclerView);
        rv.setAdapter(adapter);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void setupRefreshLayout(View view) {
        swipeRefreshLayout = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutSftp);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        swipeRefreshLayout.setSwipeableChildren(R.id.sftp_recyclerView);
        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Depends on presenter having been set by setPresenter; it lists the directory
                // again with the current hidden-files mode.
                presenter.listFiles(hiddenFilesMode);
            }
        };
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Callback for the header controller. onRename opens the editable script dialog with the
     * quoted full path, while onPath sends that path straight to the terminal. onHostSelected
     * clears the selection and lists again in the given mode. onDelete asks for a folder name and
     * creates it.
     */
    private TransferCallback createFileCallback() {
        return new TransferCallback() {
            @Override
            public void onRename(String fileUri) {
                StringBuilder builder = new StringBuilder();
                // Paths are joined as currentPath + separator + name; for example "/home" and "my
                // file" give "/home/my file", quoted below as '/home/my file'.
                builder.append(currentPath).append(File.separator).append(fileUri);
                String path = escapePath(builder.toString());
                showScriptDialog(path);
            }

            @Override
            public void onPath(String fileUri) {
                StringBuilder builder = new StringBuilder();
                builder.append(currentPath).append(File.separator).append(fileUri);
                String path = escapePath(builder.toString());
                sendToTerminal(path);
            }

            @Override
            public void onFileSelected(FileModel model) {

            }

            @Override
            public void onHostSelected(SortOrder sortMode) {
                // The selection is cleared before the mode closes, so onDestroyActionMode finds
                // nothing left to clear.
                adapter.clearSelection();
                if (actionMode != null) {
                    actionMode.finish();
                }
                setHiddenFilesMode(sortMode);
            }

            @Override
            public void onDelete(final String path) {
                // Shows the new-folder dialog; on confirm, a folder is created inside path.
                LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
                final EditText editText = (EditText) layout.findViewById(R.id.editTextDialog);
                confirmDialog.createDialog(SftpFileSystemFragment.this, R.string.sftp_new_folder_dialog_tile, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createFolder(editText, path);
                    }
                }, editText, layout);
            }

            private void createFolder(EditText editText, String path) {
                String defaultFolderName = getString(R.string.sftp_default_folder_name);
                String inputName = editText.getText().toString();
                // Empty input falls back to the default folder name resource, so path "/srv" gives
                // "/srv/" followed by that name.
                String newFolderName = TextUtils.isEmpty(editText.getText().toString()) ? defaultFolderName : inputName;
                StringBuilder folderUri = new StringBuilder();
                folderUri.append(path).append(File.separator).append(newFolderName);
                presenter.createDirectory(folderUri.toString());
                // The loading dialog stays up until showTransfers or showToast hides it.
                if (loadingDialog != null) {
                    loadingDialog.show(getChildFragmentManager());
                }
            }
        };
    }

    private String escapePath(String oldPath) {
        // The path is single-quoted for the shell, as scp commands are.
        return TransferManager.shellQuote(oldPath);
    }

    /**
     * Hands the text to presenter.isSessionOpen; a false return is only logged, and the user sees
     * nothing.
     */
    private void sendToTerminal(String text) {
        boolean ok = presenter.isSessionOpen(text);
        if (!ok) {
            AppLogger.log("Sftp File System", "Can't put string");
        }
    }

    /**
     * Installs a view callback on p first. On the first call with a view, it builds the header
     * controller; later calls only swap the navigator. Finally it asks the presenter to go home,
     * closes any transfer dialog and shows the loading dialog. Before the view exists, only the
     * callback is installed.
     */
    public void setPresenter(ConnectResult p) {
        presenter = p;
        presenter.setCallback(new TransferView() {

            // Empty text counts as success and lists the directory again. Any other text is shown
            // as a toast, and a visible loading dialog is hidden so the header button shows again.
            private void showToast(String text) {
                if (TextUtils.isEmpty(text)) {
                    presenter.listFiles(hiddenFilesMode);
                } else {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
                    if (loadingDialog.isVisible()) {
                        loadingDialog.hide(getChildFragmentManager());
                        actionMenuHeader.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void showTransfers(List<FileModel> files, String error) {
                if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    // The queued child name is dropped so that a later showMessage does not
                    // navigate into it after the failure.
                    pendingPath = null;
                    presenter.refresh();
                    emptyStateVisible = false;
                } else {
                    setRemoteFiles(files);
                    if (loadingDialog != null) {
                        if (loadingDialog.isVisible()) {
                            loadingDialog.hide(getChildFragmentManager());
                            actionMenuHeader.setVisibility(View.VISIBLE);
                        }
                    }
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    selectionHelper.setPaths(currentPath, pendingName);
                }
            }

            @Override
            public void showMessage(String path) {
                // Called once the presenter reports the current directory. A queued child name
                // from a click or navigateUp is resolved against that directory here. For example,
                // path "/var" with pending "log" navigates to "/var/log"; if path is null, the
                // last known currentPath is used.
                if (path != null) {
                    currentPath = path;
                    selectionHelper.setCurrentPath(path);
                }
                if (pendingPath != null) {
                    presenter.navigateTo(currentPath.concat(File.separator).concat(pendingPath));
                    pendingPath = null;
                } else {
                    // With nothing queued, the current directory is listed and the loading dialog
                    // shows until the result arrives.
                    presenter.listFiles(hiddenFilesMode);
                    if (loadingDialog != null) {
                        loadingDialog.show(getChildFragmentManager());
                    }
                }
            }

            @Override
            public void setLoading(boolean loading) {
                // Only true does anything; false is ignored.
                if (loading) {
                    presenter.refresh();
                    emptyStateVisible = true;
                }
            }

            @Override
            public void showConfirm(String message, String errorTitle, View.OnClickListener listener) {
                // An empty title goes to showToast, which treats empty text as success and lists
                // again; otherwise an error dialog with the remove action appears.
                if (TextUtils.isEmpty(errorTitle)) {
                    showToast(errorTitle);
                } else {
                    confirmDialog.showTransferErrorDialog(getActivity(), listener, errorTitle, message, SftpDialogs.TransferAction.remove);
                }
            }

            @Override
            public void showInfo(String message) {
                showToast(message);
            }

            @Override
            public void showError(String error) {
                showToast(error);
            }

            @Override
            public void showDialogText(String message) {
                showToast(message);
            }

            @Override
            public void showWarning(String remoteFileName) {
                // Remembered here and handed to the header controller after the next successful
                // listing.
                pendingName = remoteFileName;
                presenter.refreshCurrentPath();
                presenter.refresh();
            }

            @Override
            public void showOptionDialog(String warningMessage, String errorTitle, View.OnClickListener listener) {
                // A title means an error dialog for the transfer. Otherwise the transfer has
                // finished: the progress dialog is closed, the saved files are sent again if an
                // upload is pending or dropped if not, and other transfers are cancelled.
                if (!TextUtils.isEmpty(errorTitle)) {
                    confirmDialog.showTransferErrorDialog(getActivity(), listener, errorTitle, warningMessage, SftpDialogs.TransferAction.transfer);
                } else {
                    if (contextMenuHelper.getDialog() != null && contextMenuHelper.getDialog().isShowing()) {
                        contextMenuHelper.getDialog().dismiss();
                        contextMenuHelper.clearProgressDialog();
                    }
                    if (contextMenuHelper.isUploadPending()) {
                        contextMenuHelper.startTransfer(SftpFileSystemFragment.this, selectedFiles);
                    } else {
                        selectedFiles.clear();
                    }
                    contextMenuHelper.cancelOtherTransfer(SftpFileSystemFragment.this);
                }
            }

            @Override
            public void showActionDialog(String message, String errorTitle, View.OnClickListener listener) {
                // Unlike showOptionDialog, this branches on the message, not the title. Without a
                // message, the progress dialog is closed, the saved files and temp folder are
                // cleared, and the transfer is cancelled.
                if (!TextUtils.isEmpty(message)) {
                    confirmDialog.showTransferErrorDialog(getActivity(), listener, errorTitle, message, SftpDialogs.TransferAction.transfer);
                } else {
                    if (contextMenuHelper.getDialog() != null) {
                        contextMenuHelper.getDialog().dismiss();
                        contextMenuHelper.clearProgressDialog();
                    }
                    selectedFiles.clear();
                    contextMenuHelper.clearTempFolder();
                    contextMenuHelper.cancelTransfer(SftpFileSystemFragment.this);
                }
            }

            @Override
            public void showMessageRes(int resId) {
                // resId is not used. The parent must be an SftpFragment, or the cast throws; it
                // links the presenter's connection to this fragment.
                SftpFragment host = (SftpFragment) getParentFragment();
                host.setConnectionFor(SftpFileSystemFragment.this, presenter.getConnection());
            }
        });
        if (selectionHelper == null) {
            // Without a view there is nothing to attach the header to, so goHome and the loading
            // dialog are skipped as well.
            if (getView() == null) {
                return;
            }
            actionMenuHeader = (ImageView) getView().findViewById(R.id.buttonActionMenuHeader);
            if (hostPicker != null) {
                // The header button is hidden while the host list is open and shown again when it
                // closes.
                hostPicker.setListener(new HostPicker.HostPickerListener() {
                    @Override
                    public void onHostListShown() {
                        actionMenuHeader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onHostListHidden() {
                        actionMenuHeader.setVisibility(View.VISIBLE);
                    }
                });
            }
            // The controller is attached to the grandparent of the header button.
            selectionHelper = new SftpHeaderController(getActivity(),
                    (ViewGroup) actionMenuHeader.getParent().getParent(),
                    hostPicker, createFileCallback(), p);
            selectionHelper.setAdapter(adapter);
        } else {
            selectionHelper.setNavigator(p);
        }
        presenter.goHome();
        hideTransferDialog();
        if (loadingDialog != null) {
            loadingDialog.show(getChildFragmentManager());
        }
    }

    /**
     * Only row 0 named ".." counts as the parent entry; it can never be selected.
     */
    private boolean isParentEntry(int position) {
        return position == 0 && adapter.getItem(position).getName().equals("..");
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionModeActive = true;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sftp_contextual_menu, menu);
        ActivityColorizer.applyTheme(getActivity(), ActivityColorizer.ThemeMode.Selection);
        // The tab bar background becomes a TransitionDrawable resource that plays forward over 200
        // ms; onDestroyActionMode reverses it over 100 ms. The cast needs that resource to be a
        // TransitionDrawable.
        getActivity().findViewById(R.id.tabLayout).setBackgroundResource(R.drawable.tab_layout_background);
        TransitionDrawable trd = (TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground();
        trd.startTransition(200);
        // If the reflective alignment fails, the trace is printed and the action mode still opens.
        try {
            alignContextView(mode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Reads StandaloneActionMode's private mContextView by reflection and sets it to the toolbar's
     * width, anchored top-right. Throws if the mode is not standalone, the field is missing or the
     * params are not FrameLayout params.
     */
    private void alignContextView(ActionMode mode) throws Exception {
        StandaloneActionMode standalone = (StandaloneActionMode) mode;
        Field mContextViewField = StandaloneActionMode.class.getDeclaredField("mContextView");
        mContextViewField.setAccessible(true);
        View context = (View) mContextViewField.get(standalone);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) context.getLayoutParams();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        lp.width = toolbar.getWidth();
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        context.setLayoutParams(lp);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        int size = adapter.getSelectedCount();
        String title = Integer.toString(size);
        mode.setTitle(title);

        // Connection id 0 allows rename for a single item but never permissions; any other id
        // allows permissions for a single item but never rename. With two items selected, copy,
        // script, put, rename and permission are all hidden.
        if (presenter.getConnectionId() == 0) {
            menu.findItem(R.id.permission).setVisible(false);
            menu.findItem(R.id.rename).setVisible(size == 1);

        } else {
            menu.findItem(R.id.permission).setVisible(size == 1);
            menu.findItem(R.id.rename).setVisible(false);
        }
        menu.findItem(R.id.copy_path).setVisible(size == 1);
        menu.findItem(R.id.script_path).setVisible(size == 1 && terminalMode);
        menu.findItem(R.id.put_path).setVisible(size == 1 && terminalMode);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        final List<Integer> selectedPositions = adapter.getSelectedPositions();
        // Single-item actions use the first selected item. The selection is never empty here,
        // because the mode closes when the count reaches zero.
        final FileModel file = adapter.getItem(selectedPositions.get(0));
        switch (item.getItemId()) {
            case R.id.delete:
                // The selected files are resolved now, so a list refresh before confirmation
                // cannot change which files are deleted.
                final List<FileModel> selection = new ArrayList<>();
                for (Integer pos : selectedPositions) {
                    selection.add(adapter.getItem(pos));
                }
                confirmDialog.createDialog(this, R.string.sftp_delete_dialog_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (loadingDialog != null) {
                            loadingDialog.show(getChildFragmentManager());
                        }
                        presenter.deleteItems(selection);
                    }
                }, null, null);
                break;
            case R.id.send:
                List<FileModel> filesToUpload = new ArrayList<>();
                for (Integer pos : selectedPositions) {
                    filesToUpload.add(adapter.getItem(pos));
                }
                // Kept so showOptionDialog can restart the same upload.
                selectedFiles.clear();
                selectedFiles.addAll(filesToUpload);
                contextMenuHelper.startTransfer(this, filesToUpload);
                break;
            case R.id.copy_path:
                // Below API 11 the legacy text ClipboardManager is used. Unlike script and put,
                // the copied path is not quoted: "/home" and "a.txt" copy as /home/a.txt.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(currentPath + java.io.File.separator + file.getName());
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", currentPath + File.separator + file.getName());
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(getActivity(), R.string.copy_finished, Toast.LENGTH_SHORT).show();
                break;
            case R.id.script_path:
                String name = file.getName();
                StringBuilder builder = new StringBuilder();
                builder.append(currentPath).append(File.separator).append(name);
                String path = escapePath(builder.toString());
                showScriptDialog(path);
                break;
            case R.id.put_path:
                String fileName = file.getName();
                StringBuilder pathBuilder = new StringBuilder();
                pathBuilder.append(currentPath).append(File.separator).append(fileName);
                String filePath = escapePath(pathBuilder.toString());
                sendToTerminal(filePath);
                break;
            case R.id.permission:
                // Permissions apply to one file only; with more selected, true is returned and the
                // mode stays open.
                if (selectedPositions.size() != 1) {
                    return true;
                }
                if (file != null) {
                    contextMenuHelper.showFileActions(this, file);
                }
                break;
            case R.id.rename:
                contextMenuHelper.renameFile(this, file.getName());
                break;
            default:
                return false;
        }
        // Every handled action closes the mode, except permission with more than one item; an
        // unknown item returns false.
        mode.finish();
        return true;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionModeActive = false;

        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }

        ActivityColorizer.restorePreviousTheme(getActivity());

        TransitionDrawable trd = (TransitionDrawable) getActivity().findViewById(R.id.tabLayout).getBackground();
        trd.reverseTransition(100);
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public long getSessionId() {
        return presenter.getConnectionId();
    }

    public synchronized ConnectResult getPresenter() {
        return presenter;
    }

    public void setContextMenuHelper(TransferManager contextMenuHelper) {
        this.contextMenuHelper = contextMenuHelper;
    }

    public SftpLoadingFragment getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Prefilled with the quoted path, which the user may edit. Positive sends the edited text to
     * the terminal; negative hides the keyboard and dismisses the dialog.
     */
    private void showScriptDialog(final String path) {
        LinearLayout layout = (LinearLayout) View.inflate(getActivity(), R.layout.edit_text_dialog, null);
        final EditText editText = (EditText) layout.findViewById(R.id.editTextDialog);
        editText.setText(path);
        confirmDialog.createDialog(this, R.string.script, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String pathToSend = editText.getText().toString();
                        sendToTerminal(pathToSend);
                        dialog.cancel();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                        break;
                }
            }
        }, editText, layout);
    }

    public void showTransferDialog(URI routerUri, long connectionId, SftpLoadingFragment.LoadingCancelListener listener, boolean showCancel) {
        // The shared dialog instance is hidden first so it can be shown again with new arguments.
        // "Uri" is added only when routerUri is non-null, and the header path is blanked while the
        // dialog shows.
        hideTransferDialog();
        Bundle args = new Bundle();
        args.putBoolean("Cancelable", showCancel);
        if(routerUri != null) {
            args.putString("Uri", routerUri.getAuthority());
        }
        args.putLong("ConnectionId", connectionId);
        transferDialog.setArguments(args);
        if (selectionHelper != null) {
            selectionHelper.setCurrentPath("");
        }
        transferDialog.show(getChildFragmentManager());
        // The cancel listener is attached after show, on the same instance.
        transferDialog.setCancelListener(listener);
    }

    public void hideTransferDialog() {
        if (transferDialog != null) {
            transferDialog.hide(getChildFragmentManager());
        }
    }

    public void setHiddenFilesMode(SortOrder hiddenFilesMode) {
        // onCreateView overwrites this with the stored preference, so a value set before the view
        // exists is lost. Once a presenter is set, the directory is listed again at once.
        this.hiddenFilesMode = hiddenFilesMode;
        if (presenter != null) {
            presenter.listFiles(this.hiddenFilesMode);
        }
    }

    @Override
    public void onStop() {
        // Closes any action mode and selection so they do not outlive the stopped fragment.
        resetSelection();
        super.onStop();
    }

    public void resetSelection() {
        // Finishing the mode clears the selection through onDestroyActionMode. The check below
        // also covers the case where no mode was ever started.
        if (actionMode != null) {
            actionMode.finish();
        }
        if (adapter != null) {
            if (adapter.getSelectedCount() > 0) {
                adapter.clearSelection();
            }
        }
        if (selectionHelper != null) {
            selectionHelper.showSwitchHeader();
        }
    }

    public SortOrder getHiddenFilesMode() {
        return hiddenFilesMode;
    }

    public SftpHeaderController getSelectionHelper() {
        return selectionHelper;
    }

    public boolean isNavigationAvailable() {
        // True only when a host picker exists, had no host list to close, and navigateUp did
        // nothing; in that case this fragment did not handle the back press. If a host list was
        // closed, navigateUp is not tried.
        return hostPicker != null && !hostPicker.popHostList() && !navigateUp();
    }

    /**
     * Phones only, where isTablet is false. If row 0 is a ".." directory or link, ".." is queued
     * just as a click would queue it, so "/var/log" leads showMessage to navigate to
     * "/var/log/..". The selection is reset as well.
     */
    protected boolean navigateUp() {
        Resources res = getResources();
        if (!res.getBoolean(R.bool.isTablet)) {
            if (adapter != null && remoteFiles.size() > 0) {
                FileModel header = remoteFiles.get(0);
                if (header != null && header.getName().equals("..")) {
                    if (header.isDirectory() || header.isLink()) {
                        pendingPath = header.getName();
                        presenter.refresh();
                        selectionHelper.showSwitchHeader();
                        resetSelection();
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(int position, CheckableRelativeLayout layout) {
        if (actionModeActive) {
            // Toggles use a 300 ms animation and normal opens use 0. Tapping the ".." row only
            // redraws it, so it can never join the selection.
            adapter.setAnimationDuration(300);
            longPressed = false;
            if (!isParentEntry(position)) {
                adapter.toggleSelection(position);
                layout.setChecked(adapter.isSelected(position));
                if (adapter.getSelectedCount() == 0) {
                    actionMode.finish();
                } else {
                    // Updates the title to the new count and the menu to match.
                    actionMode.invalidate();
                }
            } else {
                adapter.notifyItemChanged(position);
            }
        } else {
            adapter.setAnimationDuration(0);
            FileModel file = adapter.getItem(position);
            if (file.isDirectory() || file.isLink()) {
                // Directories and links are stored and resolved in showMessage; other files go to
                // contextMenuHelper.openFile.
                pendingPath = file.getName();
                presenter.refresh();
            } else {
                contextMenuHelper.openFile(this, file);
            }
            selectionHelper.showSwitchHeader();
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(int position, CheckableRelativeLayout layout) {
        boolean handled = false;
        if (!isParentEntry(position)) {
            adapter.setAnimationDuration(300);
            if (!actionModeActive) {
                longPressed = true;
                // Opening the mode calls onCreateActionMode, which sets actionModeActive before
                // the toggle below.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
            }
            adapter.toggleSelection(position);
            layout.setChecked(adapter.isSelected(position));
            // A long press that opened the mode keeps it open even if its toggle leaves nothing
            // selected; a later long press that empties the selection closes it.
            if (adapter.getSelectedCount() == 0 && !longPressed) {
                actionMode.finish();
            } else {
                actionMode.invalidate();
                longPressed = false;
            }
            selectionHelper.showSwitchHeader();
            handled = true;
        }
        return handled;
    }
}
