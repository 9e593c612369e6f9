/*
 * Lists known-host entries in a section grid. A row is marked when its name exactly equals the
 * address of a saved host, and those hosts' titles are listed in its description. allItems keeps
 * the full set given to setItems, and filteredItems is the list that positions index. Filtering
 * relies on applyTokens emptying filteredItems before findMatches refills it from allItems. Each
 * bind re-reads the saved hosts, so address matches follow changes to them without a new setItems
 * call.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.FilterableSectionAdapter;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.HostEntry;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class KnownHostsAdapter extends SectionGridAdapter {

    /**
     * Every position passed to getCount, itemAt, getView and getHeaderTitle refers to this list.
     */
    private List<HostEntry> filteredItems;
    /**
     * Source for filtering; it changes only through setItems.
     */
    private List<HostEntry> allItems;
    private List<Host> hosts;
    private HostsDBAdapter hostsDb;

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    public KnownHostsAdapter(Context context) {
        super(context);
        this.filteredItems = new ArrayList<HostEntry>();
        this.allItems = new ArrayList<HostEntry>();
        this.hosts = new ArrayList<Host>();
        this.hostsDb = AdapterRegistry.getInstance().getHostsDBAdapter();
        // Filled here and refilled from hostsDb on every getView call.
        this.hosts.addAll(hostsDb.getItemsForBaseAdapter());
    }

    /**
     * Both lists are filled from the argument, so later changes to the caller's list do not reach
     * the adapter.
     */
    public void setItems(List<HostEntry> items) {
        this.filteredItems.clear();
        this.filteredItems.addAll(items);

        this.allItems.clear();
        this.allItems.addAll(this.filteredItems);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    public HostEntry itemAt(int position) {
        return filteredItems.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view without a tag has no holder, so a new one is inflated through
        // createView.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createView(inflater, parent);
        }
        // Reloading on each bind keeps the address match current, at the cost of one hostsDb read
        // per row drawn.
        hosts.clear();
        hosts.addAll(hostsDb.getItemsForBaseAdapter());

        HostEntry hostEntry = filteredItems.get(position);

        ConnectionListItem holder = (ConnectionListItem) convertView.getTag();

        holder.itemId = position;

        // With a note the row reads name and note joined by a colon. For example, name "alpha"
        // with note "rsa" shows "alpha:rsa".
        if (hostEntry.getNote() == null){
            holder.name.setText(hostEntry.getName());
        } else {
            holder.name.setText(hostEntry.getName() + ":" + hostEntry.getNote());
        }

        holder.icon.setImageResource(R.drawable.ic_known_host_circle);
        // Cleared because views are recycled; the loop below builds the text anew.
        holder.description.setText("");
        holder.description.setEllipsize(TextUtils.TruncateAt.END);

        // Compares addresses case-sensitively. Each matching host marks the row and enables the
        // entry, and its title is appended. For example, hosts titled "web" and "db" give "web,
        // db". An empty title is skipped once text exists.
        for (Host host : hosts) {
            String hostLabel = host.getAddress();
            if (hostEntry.getName().equals(hostLabel)) {
                holder.checked = true;
                itemAt(position).setEnabled(true);
                if (holder.description.getText().toString().isEmpty()) {
                    holder.description.setText(host.getTitle());
                } else if (!TextUtils.isEmpty(host.getTitle())) {
                    holder.description.setText(holder.description.getText() + ", " + host.getTitle());
                }
            }
        }

        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        FilterableSectionAdapter.HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder = new FilterableSectionAdapter.HeaderHolder();
            holder.text = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (FilterableSectionAdapter.HeaderHolder) convertView.getTag();
        }

        CharSequence headerText = getHeaderTitle(position);
        holder.text.setText(headerText);
        // The text is set but the view is hidden, so headers show nothing.
        holder.text.setVisibility(View.GONE);

        return convertView;
    }

    private CharSequence getHeaderTitle(int position) {
        return itemAt(position).getName();
    }

    /**
     * Adds matches to filteredItems without clearing it first. It relies on applyTokens having
     * emptied the list beforehand. An empty filter restores every entry.
     */
    @Override
    protected Collection findMatches(String filter) {
        if (TextUtils.isEmpty(filter)) {
            filteredItems.addAll(allItems);
        } else {
            for (HostEntry item : allItems) {
                String itemName = item.getName();
                if (itemName != null) {
                    // Only the name is lowercased here; the note below is compared in its own
                    // case.
                    itemName = itemName.toLowerCase(Locale.getDefault());
                    // The contains check keeps an entry that matches on both name and note from
                    // being added twice.
                    if (itemName.contains(filter) && !filteredItems.contains(item)) {
                        filteredItems.add(item);
                    }
                }

                String itemNote = item.getNote();
                if (itemNote != null) {
                    if (itemNote.contains(filter) && !filteredItems.contains(item)) {
                        filteredItems.add(item);
                    }
                }
            }
        }
        return filteredItems;
    }

    @Override
    protected void applyTokens(@NonNull String[] filterTokens) {
        filteredItems.clear();
    }
}
