/*
 * Keeps a working list of items that filtering narrows in place. applyTokens stores the search
 * keywords and refills the list from every item. Each findMatches call then keeps only the items
 * matching its pattern, so successive patterns combine as an AND. While filtering is off,
 * findMatches ignores the pattern and shows the recent items instead. Subclasses supply both item
 * sources and the match test.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;

import com.server.auditor.ssh.client.adapters.grid.FilterableSectionAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class FilterableListAdapter<T> extends FilterableSectionAdapter<T> implements com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter,
        StickyListHeadersAdapter {
    /**
     * findMatches returns this working list itself, so a later applyTokens or findMatches call
     * changes a collection already handed out.
     */
    private final List<T> items;
    protected final LayoutInflater inflater;
    /**
     * Holds the last keywords from applyTokens for subclasses to highlight with; it is null until
     * the first call.
     */
    protected String[] keywords = null;
    private boolean filterEnabled;

    public FilterableListAdapter(final Context context) {
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected void applyTokens(@NonNull String[] keywords) {
        this.keywords = keywords;
        items.clear();
        items.addAll(getAllItems());
    }

    @Override
    protected Collection<T> findMatches(String pattern) {
        final boolean filterEnabled = getFilterEnabled();
        if (!filterEnabled) {
            items.clear();
            items.addAll(getRecentItems());
        } else {
            final List<T> matchedItems = new ArrayList<>();
            // Only items that survived earlier narrowing are tested; this relies on applyTokens
            // having refilled the list first.
            for (final T item : items) {
                if (matches(pattern, item)) {
                    matchedItems.add(item);
                }
            }
            items.clear();
            items.addAll(matchedItems);
        }
        return items;
    }

    protected boolean getFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    protected abstract boolean matches(String pattern, T item);

    protected abstract Collection<T> getAllItems();

    protected abstract Collection<T> getRecentItems();
}
