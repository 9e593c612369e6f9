/*
 * Adds a list or grid display mode, starting in grid. Every row reports the current mode's view
 * type, 0 for list and 1 for grid, so views recycled in one layout are not reused for the other.
 * setViewMode does not refresh the rows.
 */
package com.server.auditor.ssh.client.adapters.grid;

import com.server.auditor.ssh.client.interfaces.ConnectionsViewSettings;
import com.server.auditor.ssh.client.interfaces.SearchQueryListener;

public abstract class ModeAwareAdapter<T> extends FilterableSectionAdapter<T> implements ConnectionsViewSettings,
        SearchQueryListener {
    protected ViewMode viewMode = ViewMode.GRID_MODE;

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return viewMode.equals(ViewMode.LIST_MODE) ? 0 : 1;
    }

    @Override
    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }
}
