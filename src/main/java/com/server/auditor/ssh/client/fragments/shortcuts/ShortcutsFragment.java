/*
 * Manages the user's shortcut groups, loading them from ShortcutsTrainDBAdapter into a list on
 * each resume and showing them through ShortcutGroupAdapter. Dragging starts from a row's handle:
 * the FAB hides, the adapter recomputes the moved group's order value, and on drop OrderSaver
 * stores that group, or renumbers and stores all groups when two adjacent order values have become
 * equal. Deleting removes the row and its stored record at once, and the snackbar's undo restores
 * every pending deletion, newest first. The fragment keeps its own groups list and hands a copy to
 * the adapter after each change. The adapter's list is the one that reflects drags.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.DefaultShortcuts;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class ShortcutsFragment extends BaseFragment implements ActionMode.Callback {

    /**
     * Created once per fragment instance in onCreate, so it outlives view recreation; the views
     * are rebuilt around it in onCreateView.
     */
    private ShortcutGroupAdapter adapter;
    private ItemTouchHelper touchHelper;
    /**
     * The fragment's working copy, rebuilt from storage by reloadGroups and from the adapter's
     * list by deleteGroup. After a drag its order can differ from the adapter's until the next
     * reload.
     */
    private List<ShortcutGroup> groups = new ArrayList<>();
    private ShortcutsTrainDBAdapter dbAdapter;
    /**
     * Kept across deletions so that deletes made while the snackbar is showing add to one undo
     * batch.
     */
    private Snackbar snackbar;
    /**
     * Holds the deletions the current snackbar can undo; it is replaced whenever a new snackbar is
     * created.
     */
    private UndoListener undoListener;
    private RecyclerView recyclerView;
    private TextView emptyText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ShortcutGroupAdapter(createDragListener(), createDeleteListener());
        adapter.setGroups(groups);
        dbAdapter = AdapterRegistry.getInstance().getShortcutsTrainDBAdapter();
        setHasOptionsMenu(true);
    }

    @NonNull
    private OnPositionChangedListener createDeleteListener() {
        return new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int position) {
                deleteGroup(position);
            }
        };
    }

    @NonNull
    private OnViewHolderSelectedListener createDragListener() {
        return new OnViewHolderSelectedListener() {
            @Override
            public void onViewHolderSelected(RecyclerView.ViewHolder viewHolder) {
                hideFab();
                // touchHelper is only assigned in onCreateView, which is fine because this
                // listener only fires from rows that exist once the view is built.
                touchHelper.startDrag(viewHolder);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = wrapContentView(inflater.inflate(R.layout.shortcuts_fragment, container, false));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.shortcuts_title);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.shortcuts_recycler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(createLayoutManager());
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        emptyText.setVisibility(View.GONE);

        // The adapter is the move listener, so drag steps reorder its list directly, and
        // OrderSaver persists the result on drop.
        ShortcutTouchCallback callback = new ShortcutTouchCallback(adapter, new OrderSaver());
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Posted with false when the view is created and with true in onDestroyView, so the two
        // events always come as a pair.
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null && adapter != null) {
            // A fresh layout manager and a full rebind let the rows lay out again for the new
            // configuration.
            recyclerView.setLayoutManager(createLayoutManager());
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shortcuts_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes saved by the editor or anywhere else appear when
        // this screen returns.
        reloadGroups();
        adapter.notifyDataSetChanged();
    }

    class OrderSaver {

        /**
         * The dropped group's new order value was already set by canMove, so with no collision
         * only that one row needs writing. The FAB hidden when the drag started is shown again
         * here either way.
         */
        void onGroupMoved(int groupPosition) {
            if (!hasOrderCollision()) {
                ShortcutGroup movedGroup = adapter.getGroups().get(groupPosition);
                ShortcutsTrainDBModel dbModel = new ShortcutsTrainDBModel(movedGroup);
                dbAdapter.editByLocalId(movedGroup.getLocalId(), dbModel.toContentValues());
            } else {
                repairOrder();
            }
            showFab();
        }

        // Reassigns evenly spaced order values to all groups and stores them
        private void repairOrder() {
            List<ShortcutGroup> groups = adapter.getGroups();
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < groups.size(); i++) {
                ShortcutGroup group = groups.get(i);
                group.setOrder(i * 100.0);
                ShortcutsTrainDBModel dbModel = new ShortcutsTrainDBModel(group);
                dbAdapter.editByLocalId(group.getLocalId(), dbModel.toContentValues());
            }
            long timeSpend = System.currentTimeMillis() - startTime;
            Crashlytics.setInt("Count_of_groups", groups.size());
            Crashlytics.setLong("Repair_time", timeSpend);
            Crashlytics.logException(new RuntimeException("Non fatal, shortcuts groups sorting collision was repaired"));

            AnalyticsTracker.getInstance().sendEvent(
                    "Shortcut Manager", "Repair orders",
                    "time coast", timeSpend);
        }

        /**
         * Compares each value only with the one before it, so it relies on the list being in
         * display order. Halving the gap again and again can round a midpoint to a neighbour's
         * value, and this check catches that.
         */
        private boolean hasOrderCollision() {
            double prevOrder = Double.MIN_VALUE;
            for (ShortcutGroup group : adapter.getGroups()) {
                if (prevOrder == group.getOrder()) {
                    return true;
                }
                prevOrder = group.getOrder();
            }

            return false;
        }
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.setEnabled(true);
            fab.show(false);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null group opens the editor to create a new group rather than edit one.
                    showGroupEditor(null);
                }
            });
        }
    }

    private void showGroupEditor(ShortcutGroup group) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        CreateShortcutDialogFragment createShortcutDialogFragment =
                CreateShortcutDialogFragment.newInstance(group, new OnDoneListener());
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Tablets get a dialog. Elsewhere the editor is added over the activity's content with a
        // back-stack entry, so Back closes it.
        if (isTablet) {
            createShortcutDialogFragment.show(fragmentManager, "default");
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, createShortcutDialogFragment).addToBackStack(null).commit();
        }
    }

    /**
     * Rebuilds the list from every stored row in the order returned, replaces the adapter's copy
     * without notifying, and shows the empty text when there are no groups.
     */
    private void reloadGroups() {
        List<ShortcutsTrainDBModel> dbGroups = dbAdapter.getItemList(null);
        groups.clear();
        for (int i = 0; i < dbGroups.size(); i++) {
            ShortcutsTrainDBModel dbModel = dbGroups.get(i);
            ShortcutGroup group = new ShortcutGroup(dbModel);
            groups.add(group);
        }
        adapter.setGroups(groups);
        if (groups.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.restore_default) {
            // Asks for confirmation first, because a reset replaces all the user's groups.
            new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                    .setTitle(getString(R.string.shortcuts_restore_default_title))
                    .setMessage(getString(R.string.shortcuts_restore_default_message))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(getString(R.string.shortcuts_restore_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            resetToDefaults();
                        }
                    }).create().show();
            return true;
        }
        return false;
    }

    public void resetToDefaults() {
        adapter.setGroups(new ArrayList<ShortcutGroup>());
        // groups still holds the old list here, so its size gives the number of rows to remove
        // from view.
        adapter.notifyItemRangeRemoved(0, groups.size());
        dbAdapter.remove(null);
        // Builds the flat key list: pro keys when sync is enabled, otherwise basic keys, then the
        // common keys in both cases. The chosen branch also records preference flags.
        List<String> defaultGroups = new ArrayList<>(DefaultShortcuts.COMMON_SHORTCUTS.length);

        if (SessionStorage.getInstance().isSyncEnabled()) {
            defaultGroups.addAll(Arrays.asList(DefaultShortcuts.PRO_SHORTCUTS));
            AdapterRegistry.getInstance().getSharedPreferences().edit()
                    .putBoolean("key_pro_shortcuts_promoted", true)
                    .putBoolean("is_first_group_added", true)
                    .apply();
        } else {
            defaultGroups.addAll(Arrays.asList(DefaultShortcuts.BASIC_SHORTCUTS));
            AdapterRegistry.getInstance().getSharedPreferences().edit()
                    .putBoolean("is_first_group_added", true)
                    .apply();
        }
        defaultGroups.addAll(Arrays.asList(DefaultShortcuts.COMMON_SHORTCUTS));

        // Writes the defaults, reads them back so each group has its stored id, then animates the
        // rows in from the top.
        saveShortcuts(defaultGroups);
        reloadGroups();
        adapter.notifyItemRangeInserted(0, groups.size());
        recyclerView.smoothScrollToPosition(0);
    }

    // Stores the keys as groups of four; an incomplete trailing group is dropped
    public void saveShortcuts(List<String> shortcuts) {
        // Example: with 10 keys, index 3 stores keys 0 to 3 with order 0, and index 7 stores keys
        // 4 to 7 with order 100. Keys 8 and 9 never fill a group and are dropped.
        String[] keys = new String[] {"", "", "", ""};
        int keyIndex = 0;
        for (int i = 0; i < shortcuts.size(); i++) {
            keys[keyIndex] = shortcuts.get(i);
            if (keyIndex == 3) {
                ShortcutsTrainDBModel dbModel = new ShortcutsTrainDBModel(keys, (i / 4) * 100.0);
                dbAdapter.add(dbModel);
                keys = new String[]{"", "", "", ""};
                keyIndex = 0;
            } else {
                keyIndex++;
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false means an action mode is never started from this callback.
        return false;
    }

    protected void hideFab() {
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.hide(true);
        }
    }

    private void showFab() {
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.show(true);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    class OnDoneListener {
        void onDone() {
            reloadGroups();
            // Reloads the list from storage and signals one new row at the top instead of
            // rebinding the whole list.
            adapter.notifyItemInserted(0);
            recyclerView.smoothScrollToPosition(0);
        }
    }

    private void deleteGroup(int position) {
        // The group is read before the list changes, so the undo entry holds the object and its
        // index as they were at deletion.
        ShortcutGroup group = (ShortcutGroup) adapter.getItem(position);
        groups.clear();
        // Copies from the adapter's list, which reflects drags, so the index removed matches the
        // row the user tapped.
        groups.addAll(adapter.getGroups());
        groups.remove(position);
        adapter.setGroups(groups);
        adapter.notifyItemRemoved(position);

        // Only groups with a positive local id have a stored row to delete.
        if (group.getLocalId() > 0) {
            dbAdapter.removeItemByLocalId(group.getLocalId());
        }

        // A new deletion batch starts when no snackbar is showing, and the new UndoListener drops
        // any earlier, expired entries.
        if (snackbar == null || !snackbar.isShown()) {
            undoListener = new UndoListener();
            snackbar = Snackbar.make(recyclerView, R.string.shortcuts_group_deleted_snackbar, Snackbar.LENGTH_LONG)
                    .setAction(R.string.undo, undoListener)
                    .setActionTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
        } else if (snackbar.isShown()) {
                // pendingCount does not yet include this deletion, hence the plus one: a second
                // delete while the snackbar is showing reads "2" followed by the deleted text.
                snackbar.setText(new StringBuilder("").append(undoListener.pendingCount() + 1).append(" ")
                        .append(getString(R.string.shortcut_groups_deleted)));
        }
        undoListener.pushRemoved(new DeletedGroup(position, group));
        snackbar.show();
    }

    /**
     * Pairs a deleted group with its index at the moment of deletion, which undo uses to put it
     * back in the same place.
     */
    class DeletedGroup {

        int position;
        ShortcutGroup group;

        DeletedGroup(int position, ShortcutGroup group) {
            this.position = position;
            this.group = group;
        }
    }

    class UndoListener implements View.OnClickListener {

        private Stack<DeletedGroup> removedGroups = new Stack<>();

        void pushRemoved(DeletedGroup group) {
            removedGroups.push(group);
        }

        int pendingCount() {
            return removedGroups.size();
        }

        @Override
        public void onClick(View v) {
            // Pops newest first, so each index is applied to the list as it was just before that
            // deletion. For example, A,B,C,D with B deleted at 1 and then C deleted at 1 becomes
            // A,C,D and then A,B,C,D.
            while (!removedGroups.empty()) {
                DeletedGroup deletedGroup = removedGroups.pop();
                ShortcutGroup group = deletedGroup.group;
                int position = deletedGroup.position;
                // The group's row was deleted, so it is stored as a new record with id zero, and
                // reloadGroups picks up its new id afterwards.
                group.setLocalId(0L);
                // The order value is recomputed from the current neighbours: first minus 100 at
                // the top, 100 in an empty list, last plus 100 at the end, and otherwise the
                // midpoint, so 0 and 100 around the index give 50.
                if (position == 0) {
                    if (groups.size() > 0) {
                        group.setOrder(groups.get(0).getOrder() - 100);
                    } else {
                        group.setOrder(100.0);
                    }
                } else if (position == groups.size()) {
                    group.setOrder(groups.get(groups.size() - 1).getOrder() + 100);
                } else {
                    double order = groups.get(position).getOrder();
                    double prevOrder = groups.get(position - 1).getOrder();
                    group.setOrder(prevOrder + (order - prevOrder) / 2);
                }
                groups.add(position, group);
                ShortcutsTrainDBModel dbModel = new ShortcutsTrainDBModel(group);
                dbAdapter.add(dbModel);

                adapter.notifyItemInserted(position);
            }
            // Pushes the restored list, with its stored ids, to the adapter once every pending
            // deletion has been reinserted.
            reloadGroups();
            recyclerView.smoothScrollToPosition(0);
        }
    }
}
