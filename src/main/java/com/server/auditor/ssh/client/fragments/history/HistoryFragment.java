/*
 * Shows the saved connection history as UsedHost items loaded by a HistoryLoader under loader id
 * 0. Each onStart registers on the event bus and forces a reload, and a HistoryUpdateEvent
 * triggers another reload while the fragment is visible; onStop unregisters. Loaded rows are
 * copied into one list that the HistoryAdapter shares, and the empty text switches between the
 * loading text and the no-history text. The contextual menu connects to, replicates or deletes the
 * checked hosts. The options menu offers a confirmed clear-all that calls the history database
 * adapter's remove with null and then posts an update event.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.HistoryAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.containers.BaseGridFragment;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class HistoryFragment extends BaseGridFragment implements LoaderManager.LoaderCallbacks<List<UsedHost>> {

    private HistoryAdapter adapter2;
    /**
     * The same list object is given to adapter2 through setHosts, and updateHistory changes it in
     * place.
     */
    private List<UsedHost> hosts = new ArrayList<>();

    public HistoryFragment() {
        // The loading text shows until the first load finishes; 0 is passed for the second text
        // resource.
        setEmptyTextResources(R.string.loading, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter2 = new HistoryAdapter(getActivity(), new ArrayList<UsedHost>());
        // Replaces the empty list given to the constructor with the fragment's shared list.
        adapter2.setHosts(hosts);
        setAdapter(adapter2);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusHolder.getEventBus().register(this);
        // Forces loader 0 to load again, so each start reloads the history rather than reusing old
        // results.
        getLoaderManager().initLoader(0, null, this).forceLoad();
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdateEvent event) {
        if (isVisible()) {
            // Reloads only while visible; otherwise the next onStart reloads anyway.
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the options menu so that onPrepareOptionsMenu re-checks whether clear-all is
        // enabled.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.history_contextual_menu;
    }

    @Override
    public int getTitleRes() {
        return R.string.history_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_history;
    }

    @Override
    public void handleItemClick(int position) {
        // Do nothing
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);

        long[] ids = getCheckedIds();

        // Checked ids are cast to int and used as adapter positions, so the adapter's item ids
        // must equal positions. The individual group shows only when exactly one item is checked,
        // and add_to_host is hidden for a favorite host.
        if(ids.length == 1){
            UsedHost host = (UsedHost) getAdapter().getItem((int) ids[0]);
            menu.setGroupVisible(R.id.menu_group_individual,true);
            menu.findItem(R.id.add_to_host).setVisible(!host.isFavorite());
        } else {
            menu.setGroupVisible(R.id.menu_group_individual, false);
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        AnalyticsTracker.getInstance().sendEvent(getString(getTitleRes()), "Item Action Clicked", (String) item.getTitle(), 0L);
        boolean result = true;
        // The superclass gets the first chance to handle the item. Otherwise the first checked
        // host is used, and any unknown item id returns false, leaving the selection and the
        // action mode as they are.
        if(!super.onActionItemClicked(mode, item)){
            long itemId = getCheckedIds()[0];
            UsedHost host = (UsedHost) getAdapter().getItem((int) itemId);
            switch (item.getItemId()) {
                case R.id.connect:
                    selectionListener.onConnect(host);
                    break;
                case R.id.add_to_host:
                    selectionListener.onReplicate(host);
                    break;
                default:
                    return false;
            }
            // Selection is cleared and the mode finished only after connect or add_to_host has
            // been handled.
            clearSelection();
            mode.finish();
            return true;
        }
        return result;
    }

    @Override
    public void editSelectedItem() {

    }

    @Override
    public void deleteSelectedItems(){
        // The ids are read before clearSelection, which would otherwise uncheck them. Each host
        // contributes its date ids followed by its own item id, so two hosts with 3 and 1 date ids
        // give 6 ids.
        long[] selected = getCheckedIds();
        clearSelection();
        List<Long> ids = new ArrayList<>();
        if (selected != null) {
            for (long id : selected) {
                UsedHost host = (UsedHost) getAdapter().getItem((int) id);
                ids.addAll(host.getDateIds());
                ids.add(host.getItemId());
            }
        }
        long[] result = new long[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        selectionListener.onDelete(result);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.clear_all_connections:
                // Shows the clear-all confirmation; nothing is removed until the positive button
                // is pressed.
                createSearchQueryListener();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Logs an analytics event, then builds a confirmation dialog whose OK button clears the
     * history and whose Cancel button only closes it.
     */
    private void createSearchQueryListener(){
        AnalyticsTracker.getInstance().sendEvent(getString(getTitleRes()), "Item Action Clicked", "Clear all", 0L);
        AlertDialog.Builder clearSessionBuilder = new AlertDialog.Builder(getActivity());
        ConfirmationDialogs dialogs = new ConfirmationDialogs(clearSessionBuilder);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 if (which == DialogInterface.BUTTON_POSITIVE) {
                     getEmptyCurrentTextRes();
                     AdapterRegistry.getInstance().getHistoryDBAdapter().remove(null);
                     // The posted event reaches onHistoryUpdated, which reloads the list if the
                     // fragment is visible.
                     EventBusHolder.getEventBus().post(new HistoryUpdateEvent());

                 }
                // Both buttons close the dialog.
                dialog.cancel();
                dialog.dismiss();
            }
        };

        // The builder is replaced by the one from clearRecentConnectionsDialog, and the buttons
        // are attached to that builder.
        clearSessionBuilder = dialogs.clearRecentConnectionsDialog();
        clearSessionBuilder.setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .create()
                .show();
    }

    private void getEmptyCurrentTextRes() {
        SessionManager.getInstance().getSessions();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.clear_all_connections);
        if(item != null){
            // Clear-all is disabled when nothing is loaded or no adapter exists.
            item.setEnabled(!getEmptySearchTextRes());
        }
    }

    /**
     * Returns true when adapter2 is null or empty.
     */
    private boolean getEmptySearchTextRes() {
        if (adapter2 != null){
            return adapter2.isEmpty();
        } else {
            return true;
        }
    }

    @Override
    public Loader<List<UsedHost>> onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<UsedHost>> loader, List<UsedHost> data) {
        updateHistory(loader, data);
    }

    public void updateHistory(Loader<List<UsedHost>> loader, List<UsedHost> data) {
        // When the data is empty, the empty view switches to "no saved history";
        // setSearchMode(false) applies the new text.
        if (data.size() > 0) {
            setEmptyTextResources(R.string.loading, 0);
        } else {
            setEmptyTextResources(R.string.no_saved_history, 0);
        }
        setSearchMode(false);
        // data must be non-null. The shared list is refilled in place because adapter2 holds the
        // same reference, and the adapter is then notified.
        hosts.clear();
        hosts.addAll(data);
        adapter2.setHosts(hosts);
        adapter2.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<UsedHost>> loader) {
        // Empties the shared list without notifying the adapter.
        hosts.clear();
        adapter2.setHosts(hosts);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the registration made in onStart.
        EventBusHolder.getEventBus().unregister(this);
    }
}
