/*
 * Handles input on the grid of connection items. A plain click either opens the item's connection
 * through the ConnectionActionListener or passes the position to handleItemClick. A long press
 * starts a contextual action mode in which clicks toggle checked rows, the title shows their
 * count, and edit and delete act on them. The class also owns the search item, switching the
 * activity theme and toolbar tint while it is open and forwarding each query to the adapter.
 * Subclasses supply the checked ids, clearing, the selection menu and the refresh indicator.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.TerminalSessionsAdapter;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.interfaces.GridItemHandler;
import com.server.auditor.ssh.client.interfaces.SearchModeHandler;
import com.server.auditor.ssh.client.interfaces.SearchQueryListener;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;
import com.server.auditor.ssh.client.models.holders.PortForwardingRuleItem;
import com.server.auditor.ssh.client.util.ActivityColorizer;
import com.server.auditor.ssh.client.util.ToolbarUtils;
import com.server.auditor.ssh.client.util.ViewCollector;

import java.util.Collection;

public abstract class BaseSelectionFragment extends BaseFabFragment implements
        ActionMode.Callback,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        GridItemHandler,
        SearchModeHandler,
        TitleIconProvider {

    /**
     * Set through setAdapter and read both directly and through getAdapter.
     */
    protected BaseAdapter adapter;

    private MenuItemImpl searchMenuItem;
    protected SelectionListener actionListener;
    /**
     * True from onCreateActionMode until onDestroyActionMode; onItemClick branches on it.
     */
    protected boolean inSelectionMode;
    /**
     * Set once a long press starts a mode; onItemClick in selection mode and finishSelection use
     * it without a null check.
     */
    protected ActionMode actionMode;
    protected ConnectionActionListener selectionListener;

    /**
     * True only from starting an action mode by long press until that press is handled, so the
     * press cannot finish the mode it just opened.
     */
    private boolean longPressStarted;

    private Toolbar toolbar;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Looked up once from the activity and tinted when search expands and collapses.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getActivity() != null) {
            // Each build of the options menu adds the grid menu and gives its search item, if
            // present, a new SearchView.
            inflater.inflate(R.menu.grid_menu, menu);
            searchMenuItem = (MenuItemImpl) menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                SearchView searchView = new SearchView(getActivity());
                searchMenuItem.setActionView(searchView);
                Collection<TextView> textViews = ViewCollector.collectChildViews(searchView, TextView.class);
                for (TextView textView : textViews) {
                    // Recolors every TextView inside the SearchView, including the query field, to
                    // the primary text color.
                    textView.setTextColor(getResources().getColor(R.color.primary_text));
                }
                MenuItemCompat.setOnActionExpandListener(searchMenuItem, createSearchExpandListener());
                searchView.setOnQueryTextListener(createSearchQueryListener());

                // A menu rebuilt while search was open is collapsed, which runs the collapse
                // listener set above and so restores the theme, query and search mode.
                if (searchMenuItem.isActionViewExpanded()) {
                    searchMenuItem.collapseActionView();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen collapses search the same way, so the search theme does not persist.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
    }

    private MenuItemCompat.OnActionExpandListener createSearchExpandListener() {
        return new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Expanding switches to the search theme and tints toolbar icons with the
                // secondary text color; collapsing reverses both.
                applySearchTheme();
                applyActionBarIconsColor();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                restoreNormalTheme();
                restoreActionBarIconsColor();
                // The query is cleared here, before search mode is left, so the collapse that
                // follows fires no query change; any query entry, even an empty one, turns search
                // mode on in applySearchQuery.
                ((SearchView) menuItem.getActionView()).setQuery("", false);
                setSearchMode(false);
                return true;
            }
        };
    }

    private void restoreNormalTheme() {
        ActivityColorizer.restorePreviousTheme(getActivity());
    }

    private void restoreActionBarIconsColor() {
        ToolbarUtils.tintToolbarIcons(toolbar, getResources().getColor(R.color.white));
    }

    private void applySearchTheme() {
        ActivityColorizer.applyTheme(getActivity(), ActivityColorizer.ThemeMode.Search);
    }

    private void applyActionBarIconsColor() {
        ToolbarUtils.tintToolbarIcons(toolbar, getResources().getColor(R.color.secondary_text));
    }

    private SearchView.OnQueryTextListener createSearchQueryListener() {
        return new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearchQuery(newText);
                return true;
            }
        };
    }

    /**
     * Every query change or submit turns search mode on, even for empty text, but only adapters
     * implementing SearchQueryListener are filtered.
     */
    private void applySearchQuery(String query) {
        setSearchMode(true);

        if(getAdapter() instanceof SearchQueryListener) {
            SearchQueryListener searchQueryListener = (SearchQueryListener) getAdapter();
            searchQueryListener.setFilter(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent call resets the activity's fab controls; its result is ignored, and
        // grid_view_layout is inflated unattached as this fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.grid_view_layout, container, false);
    }

    /**
     *  Listener for handling selection of single connection
     */
    public void setActionListener(ConnectionActionListener selectionListener){
        this.selectionListener = selectionListener;
    }

    /**
     *  Listener for selection events
     */
    public void setSelectionListener(SelectionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In multiple-choice mode the grid toggles the clicked row's checked state before this
        // listener runs. Here the mode therefore ends when the last checked row has been
        // unchecked; otherwise its title and menu are refreshed.
        if (inSelectionMode) {

            /**
             * Enabling animation for GridAdapter
             */
            if (getAdapter() instanceof SectionGridAdapter) {
                ((SectionGridAdapter) getAdapter()).setAnimationDuration(300L);
            }

            if (getAdapter() instanceof TerminalSessionsAdapter) {
                ((TerminalSessionsAdapter) getAdapter()).setAnimationDuration(300L);
            }

            longPressStarted = false;
            if (getCheckedIds().length == 0) {
                // Finish CAB if nothing is selected
                actionMode.finish();
            } else {
                actionMode.invalidate();
            }
        } else if (adapter.getCount() > position && position >= 0) {
            // Reached only for positions 0 to count - 1; a click at 5 with five items does
            // nothing. Key groups, and all items when no listener is set, go to handleItemClick
            // instead.
            if (selectionListener != null && !(adapter.getItem(position) instanceof KeyGroupModel)) {

                /**
                 * Disabling animation for GridAdapter
                 */

                if (getAdapter() instanceof SectionGridAdapter) {
                    ((SectionGridAdapter) getAdapter()).setAnimationDuration(0L);
                }

                if (getAdapter() instanceof TerminalSessionsAdapter) {
                    ((TerminalSessionsAdapter) getAdapter()).setAnimationDuration(0L);
                }

                // The click also checked this row on the grid, so the checks are cleared before
                // acting.
                clearSelection();
                // The row view's tag must hold a ConnectionListItem.
                ConnectionListItem item = (ConnectionListItem) view.getTag();
                if (item.connection == null) {// it's portForwarding rule create fake connection
                    item.connection = ((PortForwardingRuleItem) item).rule;
                }
                selectionListener.onConnectionSelected(item.connection, item.itemId);
            } else {

                /**
                 * Disabling animation for GridAdapter
                 */

                if (getAdapter() instanceof SectionGridAdapter) {
                    ((SectionGridAdapter) getAdapter()).setAnimationDuration(0L);
                }

                if (getAdapter() instanceof TerminalSessionsAdapter) {
                    ((TerminalSessionsAdapter) getAdapter()).setAnimationDuration(0L);
                }

                clearSelection();
                handleItemClick(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Always returns true, so the gesture is consumed and no click follows. Outside selection mode
     * the press first starts the action mode, whose onCreateActionMode sets inSelectionMode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        /**
         * Enabling animation for GridAdapter
         */
        if (getAdapter() instanceof SectionGridAdapter) {
            ((SectionGridAdapter) getAdapter()).setAnimationDuration(300L);
        }

        if (!inSelectionMode) {
            longPressStarted = true;
            // The host must be an AppCompatActivity.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        }

        final AbsListView absListView = (AbsListView) parent;
        // Each long press toggles the item's checked state. The grid hands over the adapter
        // position, while its checked states count header rows too, so the pressed row is used.
        int row = absListView.getPositionForView(view);
        boolean isChecked = !absListView.isItemChecked(row);
        absListView.setItemChecked(row, isChecked);

        // Later long presses end the mode once they uncheck the last row, but the press that
        // opened it never does.
        if (getCheckedIds().length == 0 && !longPressStarted) {
            // Finish CAB if nothing is selected
            actionMode.finish();
        } else {
            actionMode.invalidate();
            longPressStarted = false;
        }

        return true;
    }

    // Creates the CAB
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Set first, so clicks from now on take the selection branch of onItemClick.
        inSelectionMode = true;

        getAdapter().notifyDataSetChanged();

        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(getSelectionMenuId(), menu);

        ActivityColorizer.applyTheme(getActivity(), ActivityColorizer.ThemeMode.Selection);
        // The fab controls are hidden with animation for the whole mode, and onDestroyActionMode
        // shows them again only where the reveal flags are set.
        if (getFab() != null)
            getFab().hide(true);
        if (getFabMenu() != null)
            getFabMenu().hideMenu(true);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Update action mode title
        final int checkedIdsCount = getCheckedIds().length;
        // With three rows checked, the title reads "3".
        mode.setTitle(Integer.toString(checkedIdsCount));

        // The individual group is shown only for exactly one checked row; with two checked it is
        // hidden.
        menu.setGroupVisible(R.id.menu_group_individual, checkedIdsCount == 1);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only edit and delete are handled, and after either one the checks are cleared and the
        // mode ends. Other ids return false and leave the selection as it is.
        switch (item.getItemId()) {
            case R.id.edit:
                editSelectedItem();
                break;
            case R.id.delete:
                deleteSelectedItems();
                break;
            default:
                return false;
        }
        clearSelection();
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, so checks and theme are reset every time.
        inSelectionMode = false;
        clearSelection();
        getAdapter().notifyDataSetChanged();
        ActivityColorizer.restorePreviousTheme(getActivity());
        // Brings the fab controls back only if a subclass set the matching flag through
        // revealFabMenu or revealFab.
        if (fabMenuWasShown && getFabMenu() != null)
            getFabMenu().showMenu(true);
        if (fabWasShown && getFab() != null)
            getFab().show(true);
    }

    public void finishSelection() {
        // Does nothing outside selection mode.
        if(inSelectionMode)
            actionMode.finish();
    }

    /**
     * Lets rows scroll into the padded area, and sets the bottom padding to the top padding plus
     * grid_bottom_item_padding.
     */
    protected void applyBottomPadding(ViewGroup viewGroup) {
        viewGroup.setClipToPadding(false);
        viewGroup.setPadding(
                viewGroup.getPaddingLeft(),
                viewGroup.getPaddingTop(),
                viewGroup.getPaddingRight(),
                (int) (viewGroup.getPaddingTop()
                        + getResources().getDimension(R.dimen.grid_bottom_item_padding)));
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public abstract int getSelectionMenuId();
    public abstract void showRefreshIndicator();
    public abstract void hideRefreshIndicator();
    protected abstract long[] getCheckedIds();

    /**
     * A grid's adapter wrapper has no stable ids, so the ids (adapter positions) of the checked rows
     * are read one by one; header rows are never checked.
     */
    protected static long[] getCheckedGridIds(AbsListView gridView) {
        // Only true entries are read: rows {2: true, 5: false, 7: true} give the ids of rows 2 and
        // 7. The array is sized by the checked count, which equals the number of true entries.
        SparseBooleanArray rows = gridView.getCheckedItemPositions();
        long[] ids = new long[gridView.getCheckedItemCount()];
        for (int i = 0, n = 0; i < rows.size(); i++) {
            if (rows.valueAt(i)) {
                ids[n++] = gridView.getAdapter().getItemId(rows.keyAt(i));
            }
        }
        return ids;
    }
    protected abstract void clearSelection();

    public interface SelectionListener {
        void onSelectionStarted();
        void onSelectionCleared();
        void onSelectionChanged();
        void onSelectionFinished();
    }
}
