/*
 * Shows one shared adapter as either a sticky-header list or a sticky-header grid, held as
 * children of a ViewFlipper. onCreateView builds both views, sets up the scroll listener and the
 * empty-view texts, then restores the last view mode from the default shared preferences and
 * applies it. onDestroyView writes the mode back to the preferences. The options-menu toggle flips
 * the mode and re-applies it, but applyViewMode switches the flipper only when the adapter is a
 * ModeAwareAdapter. The selection helpers read or clear checks on whichever view is displayed, and
 * they treat flipper child 0 as the list.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters2.TerminalSessionsAdapter;
import com.server.auditor.ssh.client.adapters.grid.ModeAwareAdapter;
import com.server.auditor.ssh.client.interfaces.ConnectionsViewSettings;
import com.server.auditor.ssh.client.interfaces.ConnectionsViewSettings.ViewMode;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class ListGridFragment extends BaseSelectionFragment  {

    private StickyListHeadersListView listView;
    private StickyGridHeadersGridView gridView;

    protected ViewFlipper viewFlipper;

    private TextView gridEmptyView;
    private TextView listEmptyView;

    /**
     * Assigned in onCreateView and used again in onDestroyView, so it is only valid between those
     * two calls.
     */
    private SharedPreferences prefs;

    /**
     * String resource ids for the empty views; setSearchMode shows the search variant while
     * searching and the plain one otherwise.
     */
    private int emptyText = R.string.empty_text;
    private int emptySearchText = R.string.empty_text_search;

    /**
     * Kept so that a setSearchMode call made before the views exist still takes effect when
     * onCreateView replays it.
     */
    private boolean searching = false;
    /**
     * Current mode; its ordinal is used as the flipper child index and is the value persisted
     * under "LastViewMode".
     */
    private ViewMode viewMode = ViewMode.LIST_MODE;

    /**
     * Toggles the field and returns the new value: LIST_MODE becomes GRID_MODE, GRID_MODE becomes
     * LIST_MODE, and any other value falls back to LIST_MODE. It only updates the field, so the
     * caller must pass the result to applyViewMode to change what is shown.
     */
    public ViewMode createSearchExpandListener() {
        switch (viewMode) {
            case LIST_MODE:
                viewMode = ViewMode.GRID_MODE;
                break;
            case GRID_MODE:
                viewMode = ViewMode.LIST_MODE;
                break;
            default:
                viewMode = ViewMode.LIST_MODE;
                break;
        }
        return viewMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = super.onCreateView(inflater, container, savedInstance);
        assert rootView != null;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.content_frame);
        // With a non-null root the layout is attached to frameLayout and that root is returned, so
        // the later lookups search the frame.
        View content = inflater.inflate(R.layout.list_grid_layout, frameLayout);
        // Both views must exist before createSearchQueryListener and setSearchMode run, because
        // those methods touch the views and their empty views.
        initGridView(content);
        initListView(content);
        createSearchQueryListener();
        initViewFlipper(content);
        setSearchMode(searching);

        // The stored int is used as an index into ViewMode.values(), so it must be a valid
        // ordinal; the resource default applies only when nothing has been saved yet.
        int viewModeId = prefs.getInt("LastViewMode", getResources().getInteger(R.integer.default_view_mode));
        viewMode = ViewMode.values()[viewModeId];

        // This overrides the flipper child chosen from the adapter in initViewFlipper.
        applyViewMode(viewMode);
        applyBottomPadding(gridView);
        applyBottomPadding(listView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.swich_view_menu, menu);

        MenuItem swichViewItem = menu.findItem(R.id.change_view);
        // The icon follows the current mode, using the same mapping as onOptionsItemSelected.
        if(swichViewItem != null && viewMode != null){
            if(viewMode.equals(ViewMode.LIST_MODE)){
                swichViewItem.setIcon(R.drawable.ic_view_module);
            } else {
                swichViewItem.setIcon(R.drawable.ic_format_list_bulleted);
            }
        }
    }

    /**
     * Only for a TerminalSessionsAdapter, one scroll listener is shared by both views. It sets a
     * 300 ms animation duration when scrolling stops and 0 while the view moves.
     */
    private void createSearchQueryListener(){
        if (getAdapter() instanceof TerminalSessionsAdapter) {
            final TerminalSessionsAdapter adapter = (TerminalSessionsAdapter) getAdapter();
            AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener(){
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        adapter.setAnimationDuration(300L);
                    } else {
                        adapter.setAnimationDuration(0L);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            };
            gridView.setOnScrollListener(onScrollListener);
            listView.setOnScrollListener(onScrollListener);
        }
    }

    /**
     * Shows the flipper child whose index equals the mode's ordinal. If that child is already
     * displayed, nothing happens, and the adapter is not invalidated.
     */
    public void setActionListener(ViewMode viewMode) {
        if (viewFlipper != null && viewFlipper.getDisplayedChild() != viewMode.ordinal()) {
            invalidateAdapter();
            viewFlipper.setDisplayedChild(viewMode.ordinal());
        }
    }

    @Override
    public void showRefreshIndicator(){
    }

    @Override
    public void hideRefreshIndicator() {
    }

    @Override
    protected void clearSelection() {
        AbsListView child = null;
        // If the flipper is not set up or its current view is not a ViewGroup, child stays null
        // and nothing is cleared.
        if (viewFlipper != null && viewFlipper.getCurrentView() instanceof ViewGroup) {
            if(viewFlipper.getDisplayedChild() == 0){
                child = listView.getWrappedList();
            } else {
                child = gridView;
            }
        }
        if(child != null){
            child.clearChoices();
            // After clearChoices, each adapter position is also unchecked explicitly, and the
            // adapter is then notified so the rows redraw.
            for(int i = 0; i < getAdapter().getCount(); i ++){
                child.setItemChecked(i, false);
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected long[] getCheckedIds() {
        // Returns null when the flipper is not set up, so callers must allow for null.
        if (viewFlipper != null && viewFlipper.getCurrentView() instanceof ViewGroup) {
            if(viewFlipper.getDisplayedChild() == 0){
                return listView.getWrappedList().getCheckedItemIds();
            } else {
                return getCheckedGridIds(gridView);
            }
        }
        return null;
    }

    @Override
    public void setSearchMode(boolean searching) {
        this.searching = searching;
        // listEmptyView is null until onCreateView runs. Only it is checked because initGridView
        // sets gridEmptyView earlier in the same pass.
        if (listEmptyView != null) {
            if (searching) {
                listEmptyView.setText(emptySearchText);
                gridEmptyView.setText(emptySearchText);
            } else {
                listEmptyView.setText(emptyText);
                gridEmptyView.setText(emptyText);
            }
        }
    }

    private void invalidateAdapter() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetInvalidated();
        }
    }

    private void initViewFlipper(View content){
        viewFlipper = (ViewFlipper) content.findViewById(R.id.view_mode_flipper);
        if (getAdapter() instanceof ConnectionsViewSettings) {
            // The adapter's own mode picks the first child only when the adapter implements
            // ConnectionsViewSettings; onCreateView then re-applies the saved mode.
            viewFlipper.setDisplayedChild(((ConnectionsViewSettings) getAdapter()).getViewMode().ordinal());
        }
        Animation animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);
        viewFlipper.setAnimation(animationIn);
        viewFlipper.setInAnimation(animationIn);
    }


    private void initListView(View content) {
        listView = (StickyListHeadersListView) content.findViewById(R.id.listView);
        listView.setDrawingListUnderStickyHeader(false);
        listView.setAreHeadersSticky(true);
        // Multiple choice lets getCheckedIds return several ids, and the fragment itself receives
        // the clicks and long clicks.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.getWrappedList().setCacheColorHint(0);
        // The later call wins, so the list headers end up non-sticky, matching the grid.
        listView.setAreHeadersSticky(false);
        if (getAdapter() != null) {
            // The adapter must implement StickyListHeadersAdapter here or the cast throws; the
            // grid receives the same adapter instance.
            listView.setAdapter((StickyListHeadersAdapter) getAdapter());
        }
        listEmptyView = (TextView) content.findViewById(R.id.listEmptyView);
        listView.setEmptyView(listEmptyView);
    }

    private void initGridView(View content) {
        gridView = (StickyGridHeadersGridView) content.findViewById(R.id.gridView);
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemLongClickListener(this);
        gridView.setAreHeadersSticky(false);
        gridView.setOnItemClickListener(this);
        if (getAdapter() != null) {
            gridView.setAdapter(getAdapter());
        }
        gridEmptyView = (TextView) content.findViewById(R.id.gridEmptyView);
        gridView.setEmptyView(gridEmptyView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Saves the ordinal that onCreateView reads back; prefs was assigned there, before this
        // runs.
        prefs.edit().putInt("LastViewMode", viewMode.ordinal()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.change_view:
                // Flips the field and returns the new mode; the icon mapping matches
                // onCreateOptionsMenu.
                ConnectionsViewSettings.ViewMode newMode = createSearchExpandListener();
                switch (newMode) {
                    case LIST_MODE:
                        item.setIcon(R.drawable.ic_view_module);
                        break;
                    case GRID_MODE:
                        item.setIcon(R.drawable.ic_format_list_bulleted);
                        break;
                    default:
                        break;
                }
                // viewMode already holds newMode at this point.
                applyViewMode(viewMode);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Only a ModeAwareAdapter is told the mode, and only then is the flipper switched. For any
     * other adapter, the viewMode field still changes but the display does not.
     */
    public void applyViewMode(ViewMode newMode) {
        if (getAdapter() instanceof ModeAwareAdapter) {
            ((ModeAwareAdapter) getAdapter()).setViewMode(newMode);
            setActionListener(newMode);
        }
    }
}
