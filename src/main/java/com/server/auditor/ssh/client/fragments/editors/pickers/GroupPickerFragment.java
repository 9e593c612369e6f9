/*
 * Picker that lets the user browse the group tree one level at a time and confirm a group as the
 * result. It loads all non-deleted groups once per view. filterGroups then narrows them to the
 * children of the currently browsed group, leaving out one optional excluded group. Clicking a
 * row, or a breadcrumb in the GroupNavigator, changes the browsed group and refreshes the list.
 * The add menu action reports the browsed group, or null at the root, through GroupCallback. The
 * base class's items list and ItemCallback are not used here. The adapter shows visibleGroups
 * instead.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.GroupAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.group.CreateGroupFragment;
import com.server.auditor.ssh.client.fragments.groups.GroupNavigator;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupPickerFragment extends BasePickerFragment<GroupDBModel> {
    private final List<GroupDBModel> visibleGroups = new ArrayList<>();
    /**
     * Snapshot taken in onCreateView. Groups created elsewhere only appear after the view is
     * rebuilt.
     */
    private List<GroupDBModel> allGroups;
    /**
     * Receives the confirmed group and is set through configure. It is separate from the base
     * class callback.
     */
    private GroupCallback callback2;
    private Long excludedGroupId;
    /**
     * Group currently being browsed. Null means the root level.
     */
    private Long selectedGroupId;
    private GroupAdapter adapter;
    private GroupNavigator navigator;
    private boolean canCreateGroup;

    /**
     * Keeps the direct children of rootGroupId, treating a null root as top level. Example: A(id
     * 1, no parent), B(id 2, parent 1) and C(id 3, parent 1), with root 1 and excluded 3, give
     * [B].
     */
    private static List<GroupDBModel> filterGroups(List<GroupDBModel> input, Long rootGroupId, Long excludedGroupId) {
        List<GroupDBModel> result = new ArrayList<>();
        for (GroupDBModel group : input) {
            if (excludedGroupId != null && group.getIdInDatabase() == excludedGroupId) {
                continue;
            }

            if (group.getParentGroupId() == null && rootGroupId == null) {
                result.add(group);
            } else if (group.getParentGroupId() != null && group.getParentGroupId().equals(rootGroupId)) {
                result.add(group);
            }
        }
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Creating groups is off unless the arguments ask for it.
        canCreateGroup = getArguments() != null && getArguments().getBoolean("can_create_group", false);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call runs createAdapter, which assigns adapter, so refreshGroups below can
        // notify it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        allGroups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();

        setupNavigator(getActivity(), getListView());
        // Replaces the base pick-and-dismiss listener: clicking a group opens it rather than
        // picking it.
        getListView().setOnItemClickListener(createItemClickListener());
        refreshGroups();
        // selectedGroupId may already have been set by showFor, so the picker opens at that level.
        navigator.setCurrentGroup(selectedGroupId);

        return view;
    }

    @Override
    protected void initFabs() {
        super.initFabs();

        // The button is only revealed when creation is allowed. Its click handler is attached
        // whenever the button exists.
        if (canCreateGroup) {
            revealFab();
        }
        FloatingActionButton fabAdd = getFab();
        if (fabAdd != null) {
            fabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the browsed group id, so the new group is tied to the current level.
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, CreateGroupFragment.newInstance(selectedGroupId))
                            .addToBackStack(null)
                            .commit();
                }
            });
        }
    }

    public void configure(GroupCallback callback2, Long excludedGroupId) {
        this.callback2 = callback2;
        this.excludedGroupId = excludedGroupId;
    }

    private void setupNavigator(Context context, final ListView listView) {
        navigator = new GroupNavigator(context, getListContainer(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionListItem data = (ConnectionListItem) v.getTag();
                // An item id of -1 stands for the root breadcrumb and maps to a null group id.
                if (data.itemId == -1) {
                    selectedGroupId = null;
                } else {
                    selectedGroupId = data.itemId;
                }
                refreshGroups();
                clearSelection();
                navigator.setCurrentGroup(selectedGroupId);
            }

            private void clearSelection() {
                // Posted to run after the current event, once the list has refreshed, so the old
                // scroll position does not carry over to the new level.
                new Handler().post(new Runnable() {
                    public void run() {
                        listView.setSelection(-1);
                    }
                });
            }
        });
        navigator.setRootMode(true);
    }

    private void refreshGroups() {
        visibleGroups.clear();
        visibleGroups.addAll(filterGroups(allGroups, selectedGroupId, excludedGroupId));
        adapter.notifyDataSetChanged();
    }

    /**
     * commit only schedules the transaction, so the group id set afterwards is already in place
     * when onCreateView runs.
     */
    public void showFor(FragmentManager fragmentManager, Long rootGroupId) {
        super.show(fragmentManager);
        this.selectedGroupId = rootGroupId;
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupDBModel group = adapter.getGroupAt(position);
                selectedGroupId = group.getIdInDatabase();
                refreshGroups();
                navigator.setCurrentGroup(selectedGroupId);
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.groups_manager_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.add:
                // The browsed group is re-read by local id. If it no longer exists, nothing is
                // reported. The picker stays open in both cases.
                if (selectedGroupId != null) {
                    AdapterRegistry registry = AdapterRegistry.getInstance();
                    GroupDBModel selectedGroup = registry.getGroupDBAdapter().getItemByLocalId(selectedGroupId);
                    if (selectedGroup != null && callback2 != null) {
                        callback2.onGroupSelected(selectedGroup);
                    }
                } else if (callback2 != null) {
                    callback2.onGroupSelected(null);
                }

                result = true;
                break;

            default:
        }
        return result;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // Kept in a field so clicks can map a position to a GroupDBModel through getGroupAt.
        adapter = new GroupAdapter(getActivity(), visibleGroups);
        return adapter;
    }

    @Override
    public int getTitleRes() {
        return R.string.select_group;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_group_circle;
    }

    public interface GroupCallback {
        void onGroupSelected(GroupDBModel groupDBModel);
    }
}
