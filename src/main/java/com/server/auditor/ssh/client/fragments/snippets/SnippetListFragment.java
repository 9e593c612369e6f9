/*
 * Shows the saved snippets in a grid, reloading them from the snippet database each time the
 * fragment starts. A contextual action mode offers edit and delete for the checked items. The FAB
 * and item clicks ask the selection listener to edit. Checked adapter positions are turned into
 * snippet ids before anything is passed to the listener.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.snippets.list.SnippetListAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.containers.BaseMenuGridFragment;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.ArrayList;
import java.util.List;

public class SnippetListFragment extends BaseMenuGridFragment {

    public SnippetListFragment() {
        // Shown when the grid has no snippets; the 0 passes no secondary text resource.
        setEmptyTextResources(R.string.no_saved_snippets, 0);
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.snippets_contextual_menu;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        // Edit applies to a single snippet, so it is visible only when exactly one item is
        // checked.
        menu.findItem(R.id.edit).setVisible(getCheckedIds().length == 1);
        return true;
    }

    @Override
    public int getTitleRes() {
        return R.string.snippets_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_snippets;
    }

    @Override
    protected String getScreenName() {
        // This string is the key passed to the base class as the screen name.
        return "snippets_sort_type";
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        revealFab();

        if (getFab() != null) {
            getFab().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An id of -1 asks the listener to edit with no existing snippet, which starts
                    // a new one.
                    selectionListener.onEdit(-1);
                }
            });
        }
    }


    @Override
    public void handleItemClick(int sortType) {
        // The click argument goes to onEdit as it stands.
        selectionListener.onEdit(sortType);
    }

    @Override
    public void editSelectedItem() {
        long[] ids = getCheckedIds();
        // Does nothing unless exactly one item is checked. That position's snippet id, not the
        // position itself, goes to the listener.
        if (ids != null && ids.length == 1) {
            //noinspection SuspiciousMethodCalls
            SnippetItem snippet = (SnippetItem) getAdapter().getItem((int) ids[0]);
            selectionListener.onEdit(snippet.getId());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        createSearchQueryListener();
    }

    private void createSearchQueryListener() {
        // Loads every snippet from the database into the adapter on each start, so edits made
        // elsewhere show when the screen returns.
        List<SnippetItem> snippetItems = AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
        ((SnippetListAdapter) getAdapter()).setItems(snippetItems);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                editSelectedItem();
                break;
            case R.id.delete:
                deleteSelectedItems();
                break;
            default:
                // Menu items other than edit and delete are left unhandled, and the selection and
                // the mode stay as they are.
                return false;
        }
        clearSelection();
        mode.finish();
        return true;
    }

    @Override
    public void deleteSelectedItems() {
        List<Long> list = new ArrayList<>();
        // The checked positions are read into a local array before clearSelection runs, and the
        // loop works from that array.
        long[] ids = getCheckedIds();
        clearSelection();
        if (ids != null) {
            for (long id : ids) {
                //noinspection SuspiciousMethodCalls
                SnippetItem item = (SnippetItem) getAdapter().getItem((int) id);
                list.add(item.getId());
            }

            // The boxed snippet ids are copied into a primitive array because onDelete takes
            // long[].
            long[] idsArray = new long[list.size()];
            for (int i = 0; i < idsArray.length; i++) {
                idsArray[i] = list.get(i);
            }

            selectionListener.onDelete(idsArray);
        }
    }
}
