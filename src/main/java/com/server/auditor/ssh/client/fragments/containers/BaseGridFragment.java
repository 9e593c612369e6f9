/*
 * Builds a sticky-header grid inside the content frame of the layout its parent inflates, and
 * gives it multiple choice, the parent's click and long-press handlers, an empty-state text and a
 * pull-to-refresh wrapper. A pull starts a full sync, and pulling is enabled only while sync is on
 * when the fragment starts. The empty text switches between two string resources as search mode
 * changes. Checked rows are read from and cleared on the grid for the parent's selection logic.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.fragments.base.LayoutUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public abstract class BaseGridFragment extends BaseSelectionFragment {

    /**
     * Null until onCreateView and again after clearSwipeableChildren, so every use checks it.
     */
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private int emptyCurrentTextRes;
    private int emptySearchTextRes;
    /**
     * Kept so the matching empty text can be applied again when the view is rebuilt.
     */
    private boolean searchMode;

    protected StickyGridHeadersGridView gridView;

    public BaseGridFragment() {
        super();
        emptyCurrentTextRes = R.string.empty_text_current;
        emptySearchTextRes = R.string.empty_text_search;
        searchMode = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen under the subclass's title string.
        AnalyticsTracker.getInstance().sendScreen(getResources().getString(getTitleRes()));
        if (swipeRefreshLayout != null) {
            // Checked on every start, so turning sync on or off takes effect the next time the
            // fragment starts.
            if (SessionStorage.getInstance().isSyncEnabled()) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The parent returns grid_view_layout, and the grid is placed in its content_frame.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        assert view != null;
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.content_frame);
        // Inflating with a root attaches the layout and returns the root, so gridLayout is the
        // frame itself and the lookups below find the inflated children through it.
        View gridLayout = inflater.inflate(R.layout.grid_layout, frameLayout);

        gridView = (StickyGridHeadersGridView) gridLayout.findViewById(R.id.gridView);
        emptyView = (TextView) gridLayout.findViewById(R.id.textEmptyView);

        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        gridView.setOnItemLongClickListener(this);
        gridView.setAreHeadersSticky(false);
        gridView.setOnItemClickListener(this);

        // The adapter must be set before the view is built; one set later is not attached to the
        // grid here.
        if(getAdapter() != null)
            gridView.setAdapter(getAdapter());
        gridView.setEmptyView(emptyView);

        setupScrollListener();
        // Applies the stored mode so the new empty view shows the matching text.
        setSearchMode(searchMode);

        LayoutUtils.applyFadeInAnimation(gridLayout);

        swipeRefreshLayout = (MultiSwipeRefreshLayout) gridLayout.findViewById(R.id.swipe_refresh_layout_grid_view);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        // Only the grid decides whether a pull can start, and it must be scrolled to the top for
        // that.
        swipeRefreshLayout.setSwipeableChildren(R.id.gridView);

        SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                BaseGridFragment.this.onRefresh();
            }
        };

        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        return view;
    }

    public void onRefresh() {
        AdapterRegistry
                .getInstance()
                .getSyncServiceHelper()
                .startFullSync();
    }

    protected void clearSwipeableChildren() {
        if (swipeRefreshLayout != null) {
            // Id 0 matches no view, so this leaves only a null entry and canChildScrollUp() stops refresh
            // gestures.
            swipeRefreshLayout.setSwipeableChildren(0);
            swipeRefreshLayout = null;
        }
    }

    private void setupScrollListener() {
        // Only a SectionGridAdapter that is present when the view is built gets the listener.
        if (getAdapter() instanceof SectionGridAdapter) {
            final SectionGridAdapter gridAdapter = (SectionGridAdapter) getAdapter();
            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // State 0 is the idle state, so animations run for 300 ms once scrolling stops
                    // and are turned off while the grid moves.
                    if (scrollState == 0)
                        gridAdapter.setAnimationDuration(300L);
                    else
                        gridAdapter.setAnimationDuration(0L);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }
    }

    /**
     * A value of 0 keeps the current resource, so one text can be changed alone. The new text
     * shows only at the next setSearchMode call.
     */
    public void setEmptyTextResources(int emptyCurrentTextRes, int emptySearchTextRes) {
        if (emptyCurrentTextRes != 0)
            this.emptyCurrentTextRes = emptyCurrentTextRes;
        if (emptySearchTextRes != 0)
            this.emptySearchTextRes = emptySearchTextRes;
    }

    @Override
    public void showRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void hideRefreshIndicator() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
        if (emptyView != null) {
            if (searchMode)
                emptyView.setText(getEmptySearchTextRes());
            else
                emptyView.setText(getEmptyCurrentTextRes());
        }
    }

    /**
     * After clearChoices, every adapter index is also unchecked explicitly, and the adapter is
     * told to redraw so rows lose their checked look.
     */
    @Override
    protected void clearSelection() {
        if (gridView != null) {
            gridView.clearChoices();
            for (int i = 0; i < getAdapter().getCount(); i++) {
                gridView.setItemChecked(i, false);
            }
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected long[] getCheckedIds() {
        // Returns null before the view exists.
        if (gridView != null) {
            return getCheckedGridIds(gridView);
        } else {
            return null;
        }
    }

    private int getEmptySearchTextRes() {
        return emptySearchTextRes;
    }

    private int getEmptyCurrentTextRes() {
        return emptyCurrentTextRes;
    }
}
