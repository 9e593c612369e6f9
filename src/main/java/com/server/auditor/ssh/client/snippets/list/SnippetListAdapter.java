/*
 * Backs a snippet grid with two lists: allItems holds every snippet last passed to setItems, and
 * items holds the ones shown, which searching narrows and notifyDataSetChanged sorts. Search works
 * in two steps: applyTokens empties items, then findMatches adds back the snippets from allItems
 * whose lowercased title contains a token. Sorting follows the sort type saved in shared
 * preferences, which is read again on each notify.
 */
package com.server.auditor.ssh.client.snippets.list;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.holders.ListItemBase;
import com.server.auditor.ssh.client.sort.SortMenuController;
import com.server.auditor.ssh.client.sort.SortType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SnippetListAdapter extends SectionGridAdapter{
    private List<SnippetItem> items;
    private List<SnippetItem> allItems;

    private SnippetNameComparator mSnippetNameComparator;
    private SnippetDateComparator mSnippetDateComparator;

    public SnippetListAdapter(Context context) {
        super(context);
        items = new ArrayList<>();
        allItems = new ArrayList<>();
        mSnippetNameComparator = new SnippetNameComparator();
        mSnippetDateComparator = new SnippetDateComparator();
    }

    /**
     * Each list gets its own copy, so filtering items never drops snippets from allItems.
     */
    public void setItems(List<SnippetItem> sourceItems) {
        items.clear();
        items.addAll(sourceItems);
        allItems.clear();
        allItems.addAll(sourceItems);
    }

    private SortType getSortType() {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        // When no value is stored, the default sort type's name is used; a stored name that
        // matches no SortType constant makes valueOf throw IllegalArgumentException.
        String sortType = adapterRegistry.getSharedPreferences().getString("snippets_sort_type",
                SortMenuController.defaultSortType.name());
        return SortType.valueOf(sortType);
    }

    @Override
    public void notifyDataSetChanged() {
        SortType sortType = getSortType();
        // ByName sorts by title, ignoring case; every other sort type puts the newest id first.
        if(sortType.equals(SortType.ByName)) {
            Collections.sort(items, mSnippetNameComparator);
        } else {
            Collections.sort(items, mSnippetDateComparator);
        }
        // Sorting happens before the base notify so that views redraw in the new order.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getSnippetAt(position);
    }

    public SnippetItem getSnippetAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled view without a tag has no holder, so a new row is created instead.
        if (convertView == null || convertView.getTag() == null)
            view = createView(inflater, parent);
        else
            view = convertView;

        SnippetItem snippet = getSnippetAt(position);

        ListItemBase itemHolder = (ListItemBase) view.getTag();
        itemHolder.itemId = snippet.getId();
        itemHolder.name.setText(snippet.getDisplayTitle());
        itemHolder.icon.setImageResource(R.drawable.ic_snippets_icon_circle);
        String footer = String.format("%s: %s", context.getString(R.string.snippet_list_footer_script), snippet.getExpression());
        itemHolder.description.setText(footer);

        return view;
    }

    @Override
    protected Collection findMatches(String token) {
        // An empty token puts all snippets back into the shown list.
        if (token.isEmpty()) {
            items.addAll(allItems);
        } else {
            for (SnippetItem item : allItems) {
                String name = item.getDisplayTitle();
                if (name != null) {
                    // Only the title is lowercased, using the default locale; the token is
                    // compared as given.
                    if (name.toLowerCase(Locale.getDefault()).contains(token)) {
                        // Matches from several tokens accumulate without duplicates, so the result
                        // is their union.
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected void applyTokens(@NonNull String[] request) {
        // Empties the shown list before matching starts; allItems is left untouched.
        items.clear();
    }
}
