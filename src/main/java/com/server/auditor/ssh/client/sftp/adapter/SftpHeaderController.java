/*
 * Runs the header above the SFTP file list: a host/path bar and a search bar that take turns being
 * visible, plus an action menu. The menu is rebuilt on every press from the current sort order,
 * session, history and paths. setupMenuItemClickListener sends each item id to TransferCallback or
 * ConnectResult. The search field drives FileListAdapter's backup, filter and restore cycle, so
 * setAdapter must be called before the field can gain focus. The title shows the connection's icon
 * and "title:path", and it refreshes whenever the path or navigator changes.
 */
package com.server.auditor.ssh.client.sftp.adapter;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.transfer.ConnectResult;
import com.server.auditor.ssh.client.transfer.TransferCallback;

import java.io.File;

public class SftpHeaderController {
    private LinearLayout switchHostHeader;
    private LinearLayout searchHeader;
    private ImageView menuButton;

    private HostPicker toolbar;
    private TransferCallback sftpController;
    private FileListAdapter adapter;

    private ViewGroup container;

    private Context context;

    private SortOrder sortMode = SortOrder.Abc_show;

    private ConnectResult navigator;

    private String rootPath;
    private String homePath;
    private String currentPath;

    /**
     * Navigator and toolbar are assigned before initViews because initViews calls updateTitle,
     * which reads both. currentPath is still null at that point, so the label ends in ":null"
     * until setCurrentPath runs.
     */
    public SftpHeaderController(Context context, ViewGroup container, HostPicker toolbar, TransferCallback sftpController, ConnectResult navigator) {
        this.toolbar = toolbar;
        this.container = container;
        this.sftpController = sftpController;
        this.context = context;
        this.navigator = navigator;
        initViews();
    }

    public void setAdapter(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    private void initViews() {
        switchHostHeader = (LinearLayout) container.findViewById(R.id.switch_host_sftp_header_lin_lay);
        searchHeader = (LinearLayout) container.findViewById(R.id.search_sftp_header_lin_lay);
        updateTitle();

        menuButton = (ImageView) container.findViewById(R.id.buttonActionMenuHeader);
        // Starts with the host bar shown and the search bar invisible.
        showSwitchHeader();
        setupMenuButton();
        setupSearchView();
    }

    private void setupMenuButton(){
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item ids added here are the keys matched in setupMenuItemClickListener, so
                // an id changed in one place must change in the other.
                PopupMenu popupMenu = new PopupMenu(context, v);

                popupMenu.getMenu().add(0, 2, 0, context.getString(R.string.search));

                popupMenu.getMenu().add(0, 1, 0, context.getString(R.string.new_dir_menu));

                // The sort item is labelled with the order it would switch to: alphabetical modes
                // offer size, and size modes offer alphabetical.
                switch (sortMode){
                    case Abc_hide:
                    case Abc_show:
                        popupMenu.getMenu().add(0, 4, 0, context.getString(R.string.sort_size_menu));
                        break;
                    case Size_hide:
                    case Size_show:
                        popupMenu.getMenu().add(0, 4, 0, context.getString(R.string.sort_alpha_beta_menu));
                        break;
                }

                // With no active session, or when hosted in SshNavigationDrawerActivity, only the
                // copy-path item (id 0) is added. Otherwise the put (5) and script (3) items take
                // its place.
                if (navigator.getActiveSession() == null || context instanceof SshNavigationDrawerActivity)
                    popupMenu.getMenu().add(0, 0, 0, context.getString(R.string.copy_path_menu));
                else {
                    popupMenu.getMenu().add(0, 5, 0, context.getString(R.string.put));
                    popupMenu.getMenu().add(0, 3, 0, context.getString(R.string.script));
                }

                if (navigator.hasBack())
                    popupMenu.getMenu().add(0, 6, 0, R.string.backward_sftp);

                if (navigator.hasForward())
                    popupMenu.getMenu().add(0, 7, 0, R.string.forward_sftp);

                // These checks use rootPath, not currentPath. The root item (9) is left out when
                // rootPath is already the separator, the home item (8) when rootPath equals
                // homePath, and both when rootPath is null or empty.
                if (!TextUtils.isEmpty(rootPath)) {
                    boolean isRoot = rootPath.equals(File.separator);
                    boolean isHome = rootPath.equals(homePath);
                    if (!isRoot)
                        popupMenu.getMenu().add(0, 9, 0, R.string.root_sftp);
                    if (!isHome)
                        popupMenu.getMenu().add(0, 8, 0, R.string.home_sftp);
                }

                popupMenu.show();
                setupMenuItemClickListener(popupMenu);
            }
        });
    }

    private void setupMenuItemClickListener(PopupMenu popupMenu) {
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case id matches an item added in setupMenuButton. The handler returns true
                // for every id, unknown ones included, so the click is always reported as
                // consumed.
                switch (item.getItemId()) {
                    case 0:
                        sftpController.onFileSelected(new FileModel("", "", 0L, true, 0));
                        break;
                    case 1:
                        sftpController.onDelete(currentPath);
                        break;
                    case 2:
                        showSearchHeader();
                        break;
                    case 3:
                        sftpController.onRename("");
                        break;
                    case 4:
                        // Flips between alphabetical and size while keeping the hide/show half of
                        // the mode, so Abc_hide becomes Size_hide and Size_show becomes Abc_show.
                        // The new mode is then passed to sftpController.onHostSelected.
                        switch (sortMode) {
                            case Abc_hide:
                                sortMode = SortOrder.Size_hide;
                                break;
                            case Abc_show:
                                sortMode = SortOrder.Size_show;
                                break;
                            case Size_hide:
                                sortMode = SortOrder.Abc_hide;
                                break;
                            case Size_show:
                                sortMode = SortOrder.Abc_show;
                                break;
                        }
                        sftpController.onHostSelected(sortMode);
                        break;
                    case 5:
                        sftpController.onPath("");
                        break;
                    case 6:
                        navigator.goBack();
                        break;
                    case 7:
                        navigator.goForward();
                        break;
                    case 8:
                        navigator.navigateTo(homePath);
                        break;
                    case 9:
                        navigator.navigateTo(File.separator);
                        break;
                }
                return true;
            }
        });
    }

    private void setupSearchView() {
        final EditText searchView = (EditText) searchHeader.findViewById(R.id.path_editText);
        // Entering search keeps a copy of the list, leaving it restores that copy
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the keyboard is hidden and the text is cleared before
                // restoreItems. Clearing fires afterTextChanged, so filter("") first refills from
                // the backup, and then restoreItems sets the same full list again.
                if (!hasFocus) {
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchView.getText().clear();
                    adapter.restoreItems();
                } else {
                    // Focus gain snapshots the list before any text is typed. showSearchHeader
                    // requests this focus, so opening search from the menu takes the snapshot.
                    adapter.backupItems();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters from the snapshot, not from the last result, so deleting
                // characters widens the list again.
                adapter.filter(s.toString());
            }
        });

        ImageView exitSearchButton = (ImageView) container.findViewById(R.id.imageView1);
        exitSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler only swaps the visible bars; clearing the field and restoring the
                // list happen in the focus listener.
                showSwitchHeader();
            }
        });
    }

    public void showSwitchHeader(){
        // INVISIBLE rather than GONE keeps each bar's space in the layout, so swapping them does
        // not shift neighbouring views.
        searchHeader.setVisibility(View.INVISIBLE);
        switchHostHeader.setVisibility(View.VISIBLE);
    }

    public void showSearchHeader(){
        switchHostHeader.setVisibility(View.INVISIBLE);
        searchHeader.setVisibility(View.VISIBLE);
        searchHeader.findViewById(R.id.path_editText).requestFocus();
    }

    /**
     * Stores the path and rebuilds the label at once. Among the menu actions, only id 1 reads
     * currentPath.
     */
    public void setCurrentPath(String currentPath) {
        this.currentPath = currentPath;
        updateTitle();
    }

    /**
     * A connection with a local id is looked up among the stored hosts and shows that host's icon;
     * if no host is found, the previous icon stays. A connection without a local id gets the
     * Android icon. The label uses the title, or the address when the title is empty, followed by
     * ':' and the path, e.g. "web1:/var/log".
     */
    private void updateTitle() {
        Connection connection = navigator.getConnection();
        Long identity = connection.getLocalId();

        if (identity != null) {
            Host application = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(identity);

            if (application != null) {
                toolbar.showImage(ConnectionIcons.getIcon(application.getConnectionInfo()).getIconResId());
            }
        } else {
            toolbar.showImage(R.drawable.ic_os_android_active);
        }

        String title = (!TextUtils.isEmpty(connection.getTitle()) ? connection.getTitle() : connection.getAddress());
        toolbar.setLabel(String.format("%s:%s", title, currentPath));
    }

    /**
     * Replacing the navigator changes which connection the title, history items and navigation
     * calls use. The title refreshes here, and the menu on its next opening.
     */
    public void setNavigator(ConnectResult navigator) {
        this.navigator = navigator;
        updateTitle();
    }

    /**
     * Nothing is redrawn here. The menu reads these values each time it opens, so they take effect
     * on the next press.
     */
    public void setPaths(String rootPath, String homePath) {
        this.rootPath = rootPath;
        this.homePath = homePath;
    }
}
