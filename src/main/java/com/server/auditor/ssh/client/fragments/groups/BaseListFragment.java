/*
 * Shows the hosts and groups of one group level in a grid, with a breadcrumb path above it that is
 * drawn by GroupNavigator. navigateToGroup loads every item from the hosts database adapter and
 * passes the chosen group id to HostsGroupAdapter.loadItems. It then calls updateGroupView to
 * redraw the path and drop any selection. Taps on path headers call navigateToGroup again. Checked
 * ids from the base grid are used as adapter positions. Edit and delete actions send hosts to
 * selectionListener and groups to connectionListener, so setConnectionListener must be called
 * before a group can be edited or deleted.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.adapters.hosts.HostsGroupAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;
import com.server.auditor.ssh.client.fragments.containers.BaseMenuGridFragment;
import com.server.auditor.ssh.client.fragments.group.CreateGroupFragment;
import com.server.auditor.ssh.client.fragments.editors.host.NewHostFragment;
import com.server.auditor.ssh.client.fragments.editors.local.NewLocalFragment;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.analytics.events.ConnectionFlowEvents;
import com.server.auditor.ssh.client.analytics.events.HostEvents;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BaseListFragment extends BaseMenuGridFragment {
    /**
     * Null means the root level. A value of -1 passed to navigateToGroup also becomes null, and a
     * stored id whose group no longer exists in the database is reset to null.
     */
    protected Long currentGroupId;
    /**
     * Created in onCreateView, so it is null before the view exists; updateGroupView checks for
     * that.
     */
    private GroupNavigator groupNavigator;
    private ConnectionActionListener connectionListener;

    public BaseListFragment() {
        super();
        setEmptyTextResources(R.string.empty_text_hosts, R.string.empty_text_search);
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.hosts_contextual_menu;
    }

    @Override
    protected String getScreenName() {
        return "hosts_sort_type";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        assert v != null;

        // Each header view carries a ConnectionListItem tag. Group headers hold the group's
        // database id, while the root header keeps the tag's default itemId, so a tap navigates to
        // that group or back toward the root.
        groupNavigator = new GroupNavigator(
                getActivity(),
                (LinearLayout) v.findViewById(R.id.gird_path_layout_parent),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConnectionListItem connectionList = (ConnectionListItem) v.getTag();
                        navigateToGroup(connectionList.itemId);
                    }
                }
        );
        // Runs after the navigator exists so the first load can draw the path. On a fresh fragment
        // currentGroupId is still null, so the root level is shown.
        navigateToGroup(currentGroupId);

        applyBottomPadding(gridView);

        return v;
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        // Each of the three buttons opens its editor inside the group currently shown, read from
        // the adapter's parent group id. The cast assumes the adapter is a HostsGroupAdapter.
        addMenuButton(R.string.new_local_menu_item, R.drawable.ic_floating_android_accent, new
                BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                HostsGroupAdapter hostsGroupAdapter = (HostsGroupAdapter) getAdapter();
                Long parentGroupId = hostsGroupAdapter.getParentGroupId();
                Fragment fr = NewLocalFragment.newInstance(parentGroupId);
                showFragment(fr);
            }
        });
        addMenuButton(R.string.new_host_menu_item, R.drawable.ic_floating_host_accent, new
                BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                HostsGroupAdapter hostsGroupAdapter = (HostsGroupAdapter) getAdapter();
                Long parentGroupId = hostsGroupAdapter.getParentGroupId();
                Fragment fr = NewHostFragment.newInstance(parentGroupId);
                showFragment(fr);
            }
        });
        addMenuButton(R.string.new_group_menu_item, R.drawable.ic_floating_group_accent, new
                BaseFabFragment.FabActionListener() {
            @Override
            public void onActionSelected() {
                HostsGroupAdapter hostsGroupAdapter = (HostsGroupAdapter) getAdapter();
                Long parentGroupId = hostsGroupAdapter.getParentGroupId();
                Fragment fr = CreateGroupFragment.newInstance(parentGroupId);
                showFragment(fr);
            }
        });
        // Called only after all three buttons have been added.
        revealFabMenu();
    }


    private void showFragment(Fragment fr) {
        // Adding the transaction to the back stack means Back returns from the editor to this
        // list.
        getFragmentManager().beginTransaction().replace
                (R.id.content_frame, fr).
                addToBackStack((String) null).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The path is resynced with the adapter on every start, for example after returning from
        // an editor.
        restoreGroupState();
    }


    private void restoreGroupState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored id defaults to -1 when absent. While it stays -1, the current time is written
        // under the created-time key on every start, replacing the earlier value.
        int first_id = pref.getInt("first_ssh_host_id", -1);
        if (first_id == -1)
            pref.edit().putLong("first_ssh_host_created_time", System.currentTimeMillis()).apply();
        // If the adapter is not a HostsGroupAdapter, the path falls back to the root. Passing true
        // also clears and finishes any selection.
        if (getAdapter() instanceof HostsGroupAdapter) {
            updateGroupView(((HostsGroupAdapter) getAdapter()).getParentGroupId(), true);
        } else {
            updateGroupView(null, true);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);

        // Checked ids are adapter positions, so they are bounds-checked before getItem.
        final long[] selectedIds = getCheckedIds();
        if (selectedIds.length == 1) {
            // An out-of-range position leaves the menu exactly as the base class prepared it.
            if (!(selectedIds[0] < 0 || selectedIds[0] >= adapter.getCount())) {
                Object item = getAdapter().getItem((int) selectedIds[0]);
                boolean isHost = item instanceof Host;
                // The individual-item group is shown only for a host. Edit is always shown for a
                // single item, and close_host starts hidden and is shown only when a used host
                // with an id has the same local id as this host.
                menu.setGroupVisible(R.id.menu_group_individual, isHost);
                MenuItem item_ = menu.findItem(R.id.edit);
                item_.setVisible(true);
                item_ = menu.findItem(R.id.close_host);
                item_.setVisible(false);
                if (isHost) {
                    for (UsedHost usedHost : SessionManager.getInstance().getUsedHosts()) {
                        if (usedHost.hasHostId()) {
                            if (usedHost.getLocalId().equals(((Host) item).getLocalId())) {
                                menu.findItem(R.id.close_host).setVisible(true);
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Zero or several checked items hide Edit.
            MenuItem item_ = menu.findItem(R.id.edit);
            item_.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret;

        // The base class gets the first chance at the item. Only when it returns false are these
        // cases tried, and each one reads the first checked position and casts its item to Host.
        if ((ret = super.onActionItemClicked(mode, item)) == false) {
            long[] checkedIds = null;
            switch (item.getItemId()) {
                case R.id.connect:
                    checkedIds = getCheckedIds();
                    Host host = (Host) getAdapter().getItem((int) checkedIds[0]);
                    selectionListener.onConnect(host);
                    ret = true;
                    break;
                case R.id.replicate:
                    checkedIds = getCheckedIds();
                    host = (Host) getAdapter().getItem((int) checkedIds[0]);
                    selectionListener.onReplicate(host);
                    ret = true;
                    break;
                case R.id.connect_logs:
                    checkedIds = getCheckedIds();
                    host = (Host) getAdapter().getItem((int) checkedIds[0]);
                    SshConnector.connect(getActivity(), host);
                    ConnectionFlowEvents.trackItemAction(item.getTitle().toString());
                    ret = true;
                    break;
                case R.id.close_host:
                    checkedIds = getCheckedIds();
                    host = (Host) getAdapter().getItem((int) checkedIds[0]);
                    SessionManager.getInstance().closeSession(host);
                    HostEvents.trackSessionClosedFromToolbar();
                    ret = true;
                    break;
            }

            // When an item was handled, the selection is cleared and the action mode closed. An
            // unknown item id leaves ret false and the mode stays open.
            if (ret) {
                clearSelection();
                mode.finish();
            }
        }

        return ret;

    }

    @Override
    public void editSelectedItem() {
        // Acts only when exactly one item is checked. Hosts are edited by local id; anything else
        // is treated as a group and edited by its database id cast to int.
        long[] ids = getCheckedIds();

        if ((ids != null) && (ids.length == 1)) {
            Object connection = getAdapter().getItem((int) ids[0]);
            if (connection instanceof Host) {
                selectionListener.onEdit(((Host) connection).getLocalId());
            } else {
                connectionListener.onEdit((int) ((GroupDBModel) connection).getIdInDatabase());
            }
        }
    }

    @Override
    public void deleteSelectedItems() {
        // The ids are captured first, and the selection is cleared before the deletes are sent.
        long[] ids = getCheckedIds();
        clearSelection();
        if (ids != null) {
            if (adapter instanceof SectionGridAdapter) {
                ((SectionGridAdapter) adapter).setAnimationDuration(0);
            }

            // The two arrays run parallel to ids, and each slot is filled in only one of them, the
            // other keeping -1. For example, positions [0, 3] holding host 7 and group 12 give
            // hostIds [7, -1] and groupIds [-1, 12]. Each listener then skips the placeholders.
            long[] hostIds = new long[ids.length];
            long[] groupIds = new long[ids.length];

            for (int i = 0; i < ids.length; i++) {
                hostIds[i] = -1;
                groupIds[i] = -1;
                if (getAdapter().getItem((int) ids[i]) instanceof Host)
                    hostIds[i] = ((Host) (getAdapter().getItem((int) ids[i]))).getLocalId();
                else
                    groupIds[i] = ((GroupDBModel) (getAdapter().getItem((int) ids[i]))).getIdInDatabase();
            }

            // Both listeners get their full arrays, hosts first and then groups, even when one
            // array holds only -1 values.
            selectionListener.onDelete(hostIds);
            connectionListener.onDelete(groupIds);
        }
    }

    @Override
    public void handleItemClick(int position) {
        // A tap opens the editor. Any item that is not a Host is cast to GroupDBModel.
        if (getAdapter().getItem(position) instanceof Host) {
            selectionListener.onEdit(((Host) getAdapter().getItem(position)).getLocalId());
        } else
            connectionListener.onEdit((int) ((GroupDBModel) getAdapter().getItem(position)).getIdInDatabase());
    }

    /**
     * The navigator update is skipped until onCreateView has built it. loadChild controls whether
     * the selection is cleared and the selection mode ended.
     */
    private void updateGroupView(Long id, boolean loadChild) {
        if (groupNavigator != null) {
            groupNavigator.setCurrentGroup(id);
        }
        if (loadChild) {
            if (adapter instanceof SectionGridAdapter) {
                ((SectionGridAdapter) adapter).setAnimationDuration(0);
            }
            clearSelection();
            finishSelection();
        }
    }

    public void setConnectionListener(ConnectionActionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Needs onCreateView to have run first. Returns true when there is no parent header to go to,
     * so the caller can handle Back itself.
     */
    public boolean navigateUp() {
        return groupNavigator.navigateUp();
    }

    @Override
    public int getTitleRes() {
        return R.string.hosts_fragment;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_hosts;
    }

    /**
     * loadChild is worked out from the argument before -1 is mapped to null, so -1 still clears
     * the selection. The sorting branches below all load the same full list; loadItems does the
     * filtering by currentGroupId. For example, with currentGroupId 5, navigateToGroup(null) keeps
     * 5 and leaves the selection alone, navigateToGroup(-1) shows the root and clears it, and
     * navigateToGroup(8) stores 8.
     */
    public void navigateToGroup(Long groupId) {
        final HostsDBAdapter baseAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        boolean loadChild = groupId != null;

        List<Host> modelses = new ArrayList<>();

        if (groupId != null && groupId == -1) {
            groupId = null;
            currentGroupId = null;
        }

        if (groupId == null && currentGroupId == null) {
            modelses.addAll(baseAdapter.getItemsForBaseAdapter());
        } else if (groupId == null) {
            modelses.addAll(baseAdapter.getItemsForBaseAdapter());
        } else {
            currentGroupId = groupId;
            modelses.addAll(baseAdapter.getItemsForBaseAdapter());
        }


        // If the stored group has been deleted, the view falls back to the root.
        if (currentGroupId != null && AdapterRegistry.getInstance().getGroupDBAdapter().
                getItemByLocalId(currentGroupId) == null) {
            currentGroupId = null;
        }

        // Any other adapter is only told to refresh.
        if (adapter instanceof HostsGroupAdapter)
            ((HostsGroupAdapter) adapter).loadItems(modelses, currentGroupId);
        adapter.notifyDataSetChanged();
        updateGroupView(currentGroupId, loadChild);
    }

    public Long getCurrentGroupId() {
        return currentGroupId;
    }
}
