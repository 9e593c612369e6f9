/*
 * Feeds the quick-connect list with connection rows, showing recent items by default and matching
 * items while filtering. setItems and addItem load the full and recent lists. applyTokens puts the
 * two command suggestions into the full list only when no keywords are given, then hands that list
 * to the parent's filtering. It empties the visible rows until publishItems fills them with the
 * result and notifies the view. Rows and sticky headers are inflated from layouts, with a view
 * holder stored as each view's tag.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.FilterableSectionAdapter;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionItemFactory;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.holders.SelectableConnectionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuickConnectAdapter extends FilterableListAdapter<ConnectionListItem> {

    /**
     * These are shared static rows whose commands are the prefixes "ssh " and "telnet ".
     * updateSuggestions adds and removes these exact instances.
     */
    public final static ConnectionListItem sshSuggestion = ConnectionItemFactory.createSuggestionItem("ssh [user@]host[:port]",
            R.string.suggestions, "ssh ");
    public final static ConnectionListItem telnetSuggestion = ConnectionItemFactory.createSuggestionItem("telnet [-l user] host [port]",
            R.string.suggestions, "telnet ");

    /**
     * These are the rows shown now; getCount, getItem, getView and getSectionId all read this
     * list.
     */
    private final List<ConnectionListItem> visibleItems = new ArrayList<>();
    /**
     * Source list for filtering; it may also hold the two suggestions.
     */
    private final List<ConnectionListItem> allItems = new ArrayList<>();
    private final List<ConnectionListItem> recentItems = new ArrayList<>();


    public QuickConnectAdapter(Context context) {
        super(context);
    }

    /**
     * Copies both lists and shows the recent items, without calling notifyDataSetChanged.
     */
    public void setItems(final List<ConnectionListItem> items, final List<ConnectionListItem> recentItems) {
        this.allItems.clear();
        this.allItems.addAll(items);
        this.recentItems.clear();
        this.recentItems.addAll(recentItems);
        this.visibleItems.clear();
        visibleItems.addAll(this.recentItems);
    }

    /**
     * The item goes into both lists and the visible rows reset to the recent list, dropping any
     * filter result, again without notifying the view.
     */
    public void addItem(final ConnectionListItem item) {
        allItems.add(item);
        recentItems.add(item);
        visibleItems.clear();
        visibleItems.addAll(recentItems);
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleItems.get(position);
    }

    public List<ConnectionListItem> getVisibleItems() {
        return visibleItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectableConnectionItem item;
        // A recycled view without a holder tag can't be bound, so a fresh row is inflated.
        if (convertView == null || (convertView.getTag()) == null) {
            convertView = createView(inflater, parent);
        }
        final ConnectionListItem connectionListItem = visibleItems.get(position);
        item = (SelectableConnectionItem) convertView.getTag();
        bindItem(connectionListItem, item);
        return convertView;
    }

    private void bindItem(final ConnectionListItem connectionListItem, final SelectableConnectionItem item) {
        item.itemId = connectionListItem.getStableId();
        final CharSequence description = connectionListItem.getDescription(keywords, getFilterEnabled());
        item.name.setText(connectionListItem.getTitle(keywords));
        item.listener = connectionListItem.getIcon();
        if (item.listener != null) {
            item.icon.setVisibility(View.VISIBLE);
            item.icon.setImageResource(item.listener.getIconResId());
        } else {
            item.icon.setVisibility(View.GONE);
        }
        item.connection = connectionListItem.getConnection();
        // An empty description hides the description view rather than showing it blank.
        if (description.length() > 0) {
            item.description.setVisibility(View.VISIBLE);
        } else {
            item.description.setVisibility(View.GONE);
        }
        item.description.setText(description);
    }

    /**
     * Suggestions must be updated before the parent copies getAllItems into its working list, or
     * that copy would carry the previous suggestion state. The visible rows are then cleared until
     * publishItems delivers the result.
     */
    @Override
    protected void applyTokens(@NonNull String[] keywords) {
        updateSuggestions(keywords);
        super.applyTokens(keywords);
        visibleItems.clear();
    }

    /**
     * With no keywords, both suggestions go to the front: telnet is inserted at index 0 first,
     * then ssh, so [A, B] becomes [ssh, telnet, A, B]. The contains checks keep repeated empty
     * searches from adding duplicates. Any keyword removes both.
     */
    private void updateSuggestions(@NonNull final String[] keywords) {
        if (keywords.length == 0) {
            if (!allItems.contains(telnetSuggestion)) {
                allItems.add(0, telnetSuggestion);
            }
            if (!allItems.contains(sshSuggestion)) {
                allItems.add(0, sshSuggestion);
            }
        } else {
            allItems.remove(telnetSuggestion);
            allItems.remove(sshSuggestion);
        }
    }

    @Override
    protected void publishItems(final Collection<? extends ConnectionListItem> items) {
        this.visibleItems.clear();
        this.visibleItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * The description is set to italic once here. icon2 keeps the row's more button, which
     * bindItem never touches.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.sa_quick_connect_item, parent, false);
        final SelectableConnectionItem item = new SelectableConnectionItem();
        item.icon = (ImageView) view.findViewById(R.id.icon_image);
        item.name = (TextView) view.findViewById(R.id.header_text);
        item.description = (TextView) view.findViewById(R.id.footer_text);
        item.description.setTypeface(null, Typeface.ITALIC);
        item.icon2 = (ImageView) view.findViewById(R.id.button_more);
        view.setTag(item);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionId(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FilterableSectionAdapter.HeaderHolder holder;
        // Only a null view is inflated; a recycled header view must already carry the HeaderHolder
        // tag set by createHeaderView.
        if (convertView == null) {
            convertView = createHeaderView(parent);
        }
        holder = (FilterableSectionAdapter.HeaderHolder) convertView.getTag();
        // The section id is a string resource id, so setText(int) looks up the section title.
        holder.text.setText(getSectionId(position));
        return convertView;
    }

    @NonNull
    private View createHeaderView(ViewGroup parent) {
        final View convertView;
        FilterableSectionAdapter.HeaderHolder holder;
        convertView = inflater.inflate(R.layout.header, parent, false);
        holder = new FilterableSectionAdapter.HeaderHolder();
        holder.text = (TextView) convertView.findViewById(android.R.id.text1);
        convertView.setTag(holder);
        return convertView;
    }

    protected int getSectionId(int position) {
        // Reads the visible rows, so position must be below getCount.
        return ((ConnectionListItem) getItem(position)).getSectionId();
    }


    @Override
    protected Collection<ConnectionListItem> getAllItems() {
        return allItems;
    }

    @Override
    protected boolean matches(String pattern, ConnectionListItem item) {
        return item.matches(pattern);
    }

    @Override
    protected Collection<ConnectionListItem> getRecentItems() {
        return recentItems;
    }

    /**
     * Rebuilds the visible rows without filtering. While filtering is on it shows all items, which
     * may include suggestions left by the last empty search; otherwise it shows the recent items.
     */
    public void refreshItems() {
        visibleItems.clear();
        if (getFilterEnabled()) {
            visibleItems.addAll(allItems);
        } else {
            visibleItems.addAll(recentItems);
        }
        notifyDataSetChanged();
    }
}
