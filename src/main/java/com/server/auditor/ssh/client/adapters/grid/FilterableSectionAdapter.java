/*
 * Base adapter that turns a search string into lowercase tokens for its subclasses. setFilter
 * hands the tokens to applyTokens first, then gathers candidates through findMatches and passes
 * them to publishItems, so a subclass can do its filtering in either step. Row ids are simply
 * positions.
 */
package com.server.auditor.ssh.client.adapters.grid;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.interfaces.SearchQueryListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public abstract class FilterableSectionAdapter<T> extends BaseAdapter implements SearchQueryListener {

    private static final String[] EMPTY_TOKENS = new String[0];

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The filter must be non-null; it is lowercased in the default locale, so subclasses should
     * lowercase whatever they compare the same way.
     */
    @Override
    public final void setFilter(String filter) {
        Collection<T> filteredItems = new ArrayList<>();

        final String lowCaseFilter = filter.toLowerCase(Locale.getDefault());
        if (lowCaseFilter.isEmpty()) {
            applyTokens(EMPTY_TOKENS);
            Collection<? extends T> items = findMatches("");
            filteredItems.addAll(items);
        } else {
            // Splits on runs of whitespace; a leading space gives an empty first token, e.g. " ab"
            // yields "" and "ab".
            final String[] tokens = lowCaseFilter.split("\\s+");
            applyTokens(tokens);
            Collection<? extends T> items = new ArrayList<>();
            // Each pass replaces items, so only the last token's matches are published.
            for (String token : tokens) {
                items = findMatches(token);
            }
            filteredItems.addAll(items);
        }
        publishItems(filteredItems);
    }

    protected abstract Collection<? extends T> findMatches(String token);

    protected abstract View createView(LayoutInflater inflater, ViewGroup parent);

    protected abstract void publishItems(Collection<? extends T> filteredItems);
    protected abstract void applyTokens(@NonNull String... tokens);

    public static class HeaderHolder {
        public TextView text;
    }
}
