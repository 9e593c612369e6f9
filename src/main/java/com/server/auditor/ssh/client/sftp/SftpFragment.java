/*
 * Hosts two file-system panes, each bound to its own connection, shown either as pages of a
 * ViewPager with tabs or side by side in a two-pane layout. Connections arrive through the
 * setConnection* methods or through each pane's host picker. tryConnect starts connecting as soon
 * as the first slot is non-null. onCreateView calls it directly when storage permission is held,
 * and otherwise it runs after the permission result. connectSessions then opens both panes through
 * a SessionConnector that is created on first use. The inner ConnectionLoader builds each pane's
 * TransferListener, which reacts to cancel, path-chosen and connect results by reconnecting the
 * pane or handing it the result, while one TransferManager serves both panes.
 */
package com.server.auditor.ssh.client.sftp;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valmenex.terminal.transport.base.types.SortOrder;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.pager.HostPagerAdapter;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.transfer.ConnectResult;
import com.server.auditor.ssh.client.transfer.SessionConnector;
import com.server.auditor.ssh.client.transfer.TransferListener;
import com.server.auditor.ssh.client.transfer.TransferManager;
import com.server.auditor.ssh.client.sftp.ui.SftpDialogs;
import com.server.auditor.ssh.client.sftp.ui.SftpLoadingFragment;
import com.server.auditor.ssh.client.util.StoragePermissionHelper;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class SftpFragment extends Fragment implements TitleIconProvider {

    private static final String TAG = "SFTP";

    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 10;
    /**
     * These initial panes let setSidePanelMode run before onCreate; onCreate replaces both with
     * fresh instances, so references to these first ones go stale.
     */
    protected SftpFileSystemFragment firstFragment = new SftpFileSystemFragment();
    protected SftpFileSystemFragment secondFragment = new SftpFileSystemFragment();

    /**
     * Created on first use by connectSessions, and only while an activity is attached; onDestroy
     * marks it detached.
     */
    private SessionConnector connectionManager;

    /**
     * Fragment-level slots read by tryConnect and connectSessions; null means unset, while
     * NO_CONNECTION counts as set and is connected like any other value.
     */
    private Connection firstConnection;
    private Connection secondConnection;

    /**
     * Index 0 is the first pane and index 1 the second, matching the pager positions that
     * isCurrentPageReady relies on.
     */
    private List<Fragment> fragments = new ArrayList<>(2);

    /**
     * Per-pane listeners passed to SessionConnector.connect; they are built in onCreate, and
     * connectSessions skips a pane while its listener is still null.
     */
    private TransferListener firstCallbacks;
    private TransferListener secondCallbacks;

    private ConnectionLoader connectionLoader = new ConnectionLoader();
    private SftpDialogs settingsDialog = new SftpDialogs();
    protected ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Selects the side-panel layout in onCreateView and also enables tab binding there even on
     * tablets.
     */
    private boolean sidePanel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Clearing first keeps the list at exactly two panes if onCreate runs again on the same
        // instance.
        fragments.clear();
        firstFragment = new SftpFileSystemFragment();
        secondFragment = new SftpFileSystemFragment();
        // The side-panel mode is set before onCreate (SftpFactory), so it is passed on to the new first pane.
        firstFragment.setTerminalMode(sidePanel);

        // Listeners are built against the new pane instances because they compare their pane with
        // firstFragment to decide which slot to update.
        firstCallbacks = connectionLoader.createCallback(firstFragment);
        secondCallbacks = connectionLoader.createCallback(secondFragment);

        connectionLoader.requestHostSelection(firstFragment);
        connectionLoader.requestHostSelection(secondFragment);

        // A single TransferManager serves both panes' context menus and receives the same two-pane
        // list.
        tabController = new TransferManager(this);

        firstFragment.setContextMenuHelper(tabController);
        secondFragment.setContextMenuHelper(tabController);

        fragments.add(firstFragment);
        fragments.add(secondFragment);

        tabController.setFragments(fragments);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * On the positive button, re-applies the show-hidden preference to each pane by switching its
     * mode between the _show and _hide form while keeping the sort key (Abc or Size).
     */
    public void showPreferences() {
        settingsDialog.showSettingsDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    for (Fragment fragment : fragments) {
                        // A mode outside the four handled cases falls back to Abc_show.
                        SortOrder sortOrder = SortOrder.Abc_show;
                        // A missing preference counts as showing hidden files. Example: a pane in
                        // Size_hide becomes Size_show, while Abc_show is kept as it is.
                        if (prefs.getBoolean("show_hidden_settings", true)) {
                            switch (((SftpFileSystemFragment) fragment).getHiddenFilesMode()) {
                                case Abc_hide:
                                    sortOrder = SortOrder.Abc_show;
                                    break;
                                case Size_hide:
                                    sortOrder = SortOrder.Size_show;
                                    break;
                                case Abc_show:
                                case Size_show:
                                    sortOrder = ((SftpFileSystemFragment) fragment).getHiddenFilesMode();
                                    break;
                            }
                        } else {
                            // With hidden files off, Abc_show becomes Abc_hide and Size_show
                            // becomes Size_hide; modes that are already hidden are kept.
                            switch (((SftpFileSystemFragment) fragment).getHiddenFilesMode()) {
                                case Abc_show:
                                    sortOrder = SortOrder.Abc_hide;
                                    break;
                                case Size_show:
                                    sortOrder = SortOrder.Size_hide;
                                    break;
                                case Abc_hide:
                                case Size_hide:
                                    sortOrder = ((SftpFileSystemFragment) fragment).getHiddenFilesMode();
                                    break;
                            }
                        }
                        ((SftpFileSystemFragment) fragment).setHiddenFilesMode(sortOrder);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().sendScreen(TAG);
        // On phones the activity's tab strip is shown only while this fragment is started and is
        // hidden again in onStop; tablets leave it alone.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!getResources().getBoolean(R.bool.isTablet)) {
            getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connector exists only once a connection attempt has created it.
        if (connectionManager != null) {
            connectionManager.setAttached(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view;
        if (sidePanel) {
            view = inflater.inflate(R.layout.side_panel_sftp_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.sftp_fragment, container, false);
        }
        // The pager exists only in a layout that has one; its saved state is turned off, and the
        // adapter pages through the same two panes built in onCreate.
        if ((pager = (ViewPager) view.findViewById(R.id.sftp_pager)) != null) {
            pager.setSaveEnabled(false);
            HostPagerAdapter adapter = new HostPagerAdapter(getChildFragmentManager());
            adapter.setFragments(fragments);
            pager.setAdapter(adapter);
            // Tabs go into the activity's shared TabLayout on phones and in side-panel mode, never
            // on tablets outside the side panel.
            if (!getResources().getBoolean(R.bool.isTablet) || sidePanel) {
                tabLayout = (TabLayout) getActivity().findViewById(R.id.tabLayout);
                tabLayout.setupWithViewPager(pager);
            }
        }

        // A second pane container means the side-by-side layout, so both panes are placed into
        // their containers by a child transaction.
        if (view.findViewById(R.id.second_filesystem_fragment) != null) {
            attachFragments();
        }

        // Connecting waits on storage permission; without it, tryConnect runs later from
        // onRequestPermissionsResult.
        if (StoragePermissionHelper.hasStoragePermission(getActivity())) {
            tryConnect();
        } else {
            requestStoragePermission(STORAGE_PERMISSION_REQUEST_CODE);
        }

        return view;
    }

    private void requestStoragePermission(int requestCode) {
        requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Connects after the storage request returns whether or not it was granted, since
        // grantResults is not checked.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                tryConnect();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first slot gates connecting; a null second slot just leaves that pane unconnected
     * in connectSessions.
     */
    private void tryConnect() {
        if (firstConnection != null) {
            connectSessions();
        }
    }

    /**
     * With a pager only the visible page's pane counts (item 0 is the first pane). In the
     * side-by-side layout both panes must allow navigation, and the second pane is asked only if
     * the first one allows it.
     */
    public boolean isCurrentPageReady() {
        boolean ready = true;
        if (pager != null) {
            if (pager.getCurrentItem() == 0) {
                return firstFragment.isNavigationAvailable();
            } else {
                return secondFragment.isNavigationAvailable();
            }
        } else {
            ready = firstFragment.isNavigationAvailable();
            if (ready) {
                ready = secondFragment.isNavigationAvailable();
            }
        }
        return ready;
    }

    public void setSidePanelMode(boolean sidePanel) {
        this.sidePanel = sidePanel;
        firstFragment.setTerminalMode(true);
    }

    /**
     * If no activity is attached, the connector stays null.
     */
    private void connectSessions() {
        if (connectionManager == null) {
            createConnectionManager();
        }

        // Connect both panes after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each pane shows its loading dialog with reconnect disabled before connect is
                // called; a pane is skipped while its slot or listener is null.
                if (firstConnection != null && firstCallbacks != null) {
                    connectionLoader.connectFragment(firstFragment, firstConnection, false);
                    connectionManager.connect(firstConnection, firstConnection.getItemId(), firstCallbacks);
                }
                if (secondConnection != null && secondCallbacks != null) {
                    connectionLoader.connectFragment(secondFragment, secondConnection, false);
                    connectionManager.connect(secondConnection, secondConnection.getItemId(), secondCallbacks);
                }
            }
        }, 500L);
    }

    private void createConnectionManager() {
        if (getActivity() != null) {
            connectionManager = new SessionConnector(getActivity());
        }
    }

    /**
     * Uses replace, so calling this again swaps in the current pane instances instead of stacking
     * duplicates.
     */
    private void attachFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        transaction.replace(R.id.first_filesystem_fragment, firstFragment);
        transaction.replace(R.id.second_filesystem_fragment, secondFragment);
        transaction.commit();
    }

    @Override
    public int getTitleRes() {
        return R.string.sftp_label;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_sftp;
    }

    /**
     * Panes are matched by equals against the current instances; an unknown pane changes neither
     * slot, but tryConnect still runs.
     */
    public void setConnectionFor(SftpFileSystemFragment fragment, Connection connection) {
        if (fragment.equals(firstFragment)) {
            firstConnection = connection;
        } else if (fragment.equals(secondFragment)) {
            secondConnection = connection;
        }
        tryConnect();
    }

    /**
     * The close-all menu action calls this with NO_CONNECTION, and tryConnect then connects both
     * panes to it.
     */
    public void setConnectionForBoth(Connection connection) {
        firstConnection = secondConnection = connection;
        tryConnect();
    }

    /**
     * Sets the slots without connecting; connecting waits until onCreateView or the permission
     * result calls tryConnect.
     */
    public void setCurrentConnection(Connection connection) {
        AppLogger.e(TAG, "setCurrentConnection");
        this.firstConnection = connection;
        this.secondConnection = SessionConnector.NO_CONNECTION;
    }

    /**
     * Assigned in onCreate; onActivityResult dereferences it, so it is only valid after onCreate
     * has run.
     */
    private TransferManager tabController;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        tabController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The first item fills the first slot only if that slot was still null. Every later item
     * overwrites the second slot, so the last one wins, and an item without a URI becomes
     * NO_CONNECTION. Examples on fresh slots: [A, B, C] gives first A and second C; [X without
     * URI, B] gives NO_CONNECTION and B; an empty list gives NO_CONNECTION for both. No connection
     * is started here.
     */
    public void setConnections(List<Connection> items) {
        for (Connection item : items) {
            if (firstConnection == null) {
                if (item.getUri() == null) {
                    firstConnection = SessionConnector.NO_CONNECTION;
                } else {
                    firstConnection = item;
                }
            } else {
                if (item.getUri() == null) {
                    secondConnection = SessionConnector.NO_CONNECTION;
                } else {
                    secondConnection = item;
                }
            }
        }
        if (firstConnection == null) {
            firstConnection = SessionConnector.NO_CONNECTION;
        }
        if (secondConnection == null) {
            secondConnection = SessionConnector.NO_CONNECTION;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sftp_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.sftp_preferences:
                showPreferences();
                break;
            // Refreshes the session manager's sessions, then resets both panes to NO_CONNECTION.
            case R.id.close_all_sftp:
                SessionManager.getInstance().refreshSessions();
                setConnectionForBoth(SessionConnector.NO_CONNECTION);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem closeAll = menu.findItem(R.id.close_all_sftp);
        if (closeAll != null) {
            // Close-all is enabled only while the session manager holds at least one session.
            closeAll.setEnabled(SessionManager.getInstance().getSessions().size() > 0);
        }
    }

    /**
     * Wires per-pane listeners and host pickers and turns a chosen connection into a loading
     * dialog plus a connector call. Its two connection fields are separate from the fragment's
     * slots: the listeners read and write these fields, while connectAndSetup writes the
     * fragment's slots through SftpFragment.this.
     */
    private class ConnectionLoader {

        private Connection firstConnection;
        private Connection secondConnection;

        /**
         * Each listener tells panes apart by equals against the current firstFragment, so any pane
         * that is not the first is treated as the second.
         */
        private TransferListener createCallback(final SftpFileSystemFragment fragment) {
            return new TransferListener() {
                @Override
                public void onPathChosen(final String error) {
                    // Skipped when detached, and the UI work runs on the main thread. The error
                    // text is not used; the pane is reconnected with the loader's stored
                    // connection, or with NO_CONNECTION if none was recorded.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.hideTransferDialog();
                                if (fragment.equals(firstFragment)) {
                                    if (firstConnection == null) {
                                        firstConnection = SessionConnector.NO_CONNECTION;
                                    }
                                    handleConnection(firstConnection, fragment);
                                } else {
                                    if (secondConnection == null) {
                                        secondConnection = SessionConnector.NO_CONNECTION;
                                    }
                                    handleConnection(secondConnection, fragment);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancel() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fragment.hideTransferDialog();
                                if (fragment.equals(firstFragment)) {
                                    firstConnection = SessionConnector.NO_CONNECTION;
                                    handleConnection(firstConnection, fragment);
                                } else {
                                    secondConnection = SessionConnector.NO_CONNECTION;
                                    handleConnection(secondConnection, fragment);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onEvent(ConnectResult result) {
                    if (fragment.equals(firstFragment)) {
                        firstConnection = result.getConnection();
                    } else {
                        secondConnection = result.getConnection();
                    }
                    fragment.setPresenter(result);
                    if (tabLayout != null) {
                        int position = tabLayout.getSelectedTabPosition();
                        tabLayout.setupWithViewPager(pager);
                        pager.setCurrentItem(position, false);
                    }
                }
            };
        }

        /**
         * A null host keeps the pane where it is by re-applying its current path to the selection
         * helper; a real host is connected in that pane.
         */
        private void requestHostSelection(final SftpFileSystemFragment fragment) {
            fragment.setHostPickerListener(new HostListFragment.HostSelectListener() {
                @Override
                public void onHostSelected(Host host) {
                    if (host == null) {
                        fragment.getSelectionHelper().setCurrentPath(fragment.getCurrentPath());
                    } else {
                        handleConnection(host, fragment);
                    }
                }
            });
        }

        /**
         * Hosts first get attachSshProperties applied. Each handled item type goes through
         * connectAndSetup, and any other type does nothing.
         */
        private void handleConnection(Connection connection, SftpFileSystemFragment fragment) {
            if (connection instanceof Host) {
                GroupSshPropertiesResolver.attachSshProperties((Host) connection);
            }
            switch (connection.getItem()) {
                case none:
                case ssh:
                case both_ssh_telnet:
                    connectAndSetup(fragment, connection);
                    break;
                case local:
                    connectAndSetup(fragment, connection);
                    break;
            }
        }

        /**
         * Shows the pane's loading dialog for the connection's URI and id and clears its remote
         * file list. Cancelling the dialog closes the SFTP session with that id and routes through
         * the pane's onPathChosen, which hides the dialog and reconnects the pane with the
         * loader's stored connection.
         */
        private void connectFragment(final SftpFileSystemFragment fragment, final Connection connection, boolean canReconnect) {
            fragment.showTransferDialog(connection.getUri(),
                    connection.getItemId(), new SftpLoadingFragment.LoadingCancelListener() {
                        @Override
                        public void onCancel() {
                            AppLogger.e(TAG, "cancel progress dialog");
                            SessionManager.getInstance().closeSftpSession(connection.getItemId(), true);
                            if (fragment.equals(firstFragment)) {
                                firstCallbacks.onPathChosen(getString(R.string.toast_auth_canceled));
                            } else {
                                secondCallbacks.onPathChosen(getString(R.string.toast_auth_canceled));
                            }
                        }
                    }, canReconnect);
            fragment.setRemoteFiles(new ArrayList<>());
        }

        /**
         * Reconnect is allowed here, unlike in connectSessions; the fragment-level slot is updated
         * before connecting with that pane's listener.
         */
        private void connectAndSetup(SftpFileSystemFragment fragment, Connection connection) {
            connectFragment(fragment, connection, true);
            if (fragment.equals(firstFragment)) {
                SftpFragment.this.firstConnection = connection;
                connectionManager.connect(connection, connection.getItemId(), firstCallbacks);
            } else {
                SftpFragment.this.secondConnection = connection;
                connectionManager.connect(connection, connection.getItemId(), secondCallbacks);
            }
        }
    }
}
