/*
 * Supplies the rows of a hosts screen: the groups and hosts under one parent group. loadItems
 * collects rows from the database and the given host list and adjusts them for the current
 * SortMode; rebuildItems then moves groups first, snapshots the list into allItems and computes
 * nested host counts. Searches reach applyTokens through setFilter, which rebuilds the visible
 * items from that snapshot before notifyDataSetChanged re-sorts them with comparators chosen by a
 * saved preference. getView binds each row and asks SessionManager for open sessions to show an
 * active state, a session badge and a popup for connecting or closing.
 */
package com.server.auditor.ssh.client.adapters.hosts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmenex.terminal.session2.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionScope;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.holders.SelectableConnectionItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.transfer.SessionConnector;
import com.server.auditor.ssh.client.analytics.events.HostEvents;
import com.server.auditor.ssh.client.hostops.ConnectionTagFormatter;
import com.server.auditor.ssh.client.sort.SortType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostsGroupAdapter extends SectionGridAdapter {

    public static final SortType DEFAULT_SORT = SortType.ByName;

    /**
     * Comparators keyed by the saved SortType; only ByName and ByDate have entries, and ByDate
     * sorts hosts by remote id and item id.
     */
    private static final Map<SortType, Comparator<Host>> hostComparators = new HashMap<>();
    private static final Map<SortType, Comparator<GroupDBModel>> groupComparators = new HashMap<>();

    static {
        hostComparators.put(SortType.ByName, new HostByLabelComparator());
        hostComparators.put(SortType.ByDate, new HostByAddressComparator());

        groupComparators.put(SortType.ByName, new ByTitleComparator());
        groupComparators.put(SortType.ByDate, new ByIdComparator());
    }

    /**
     * items holds the rows shown, possibly filtered; allItems holds the unfiltered rows from the
     * last rebuildItems, which an empty filter restores.
     */
    private final List<Object> items = new ArrayList<>();
    private final List<Object> allItems = new ArrayList<>();
    /**
     * Group given to the last loadItems; null means the root level.
     */
    private Long parentGroupId;

    private final GroupDBAdapter groupDbAdapter;
    private final HostsDBAdapter hostsDbAdapter;
    private ConnectionTagFormatter highlighter;
    /**
     * Tokens of the last filter, reused by getView to highlight host tags; null until a filter is
     * set.
     */
    private String[] filterTokens;

    private String unknownSectionTitle;
    private String hostsSectionTitle;
    private String groupSectionTitle;

    /**
     * Screen context for loadItems; SFTP also hides the session badge in bindViewHolder.
     */
    public enum SortMode {
        Common, SFTP, PortForwarding, ExportSshKey, Terminal
    }
    
    private SortMode sortMode = SortMode.Common;

    public HostsGroupAdapter(Context context) {
        super(context);
        groupDbAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
        hostsDbAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        unknownSectionTitle = context.getString(R.string.unknown_section_header);
        hostsSectionTitle = context.getString(R.string.hosts_section_header);
        groupSectionTitle = context.getString(R.string.group_section_header);
        highlighter = new ConnectionTagFormatter(context);
    }

    /**
     * Sorts groups and hosts apart and writes groups, then hosts, back into items; rows of any
     * other type are dropped. allItems keeps its order, and the sort preference is read again on
     * each call.
     */
    @Override
    public void notifyDataSetChanged() {
        final List<GroupDBModel> groups = new ArrayList<>();
        final List<Host> hosts = new ArrayList<>();

        for (Object item : items) {
            if (item instanceof Host) {
                hosts.add((Host) item);
            } else if (item instanceof GroupDBModel) {
                groups.add((GroupDBModel) item);
            }
        }

        Collections.sort(groups, getGroupComparator());
        sortHosts(hosts);

        items.clear();
        items.addAll(groups);
        items.addAll(hosts);

        highlighter.reload();
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the rows with those of the given group; the previous filtered view is lost, while
     * filterTokens keep their value for highlighting.
     */
    public void loadItems(List<Host> hostsList, Long groupIdInDatabase) {
        parentGroupId = groupIdInDatabase;
        items.clear();
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
        final GroupDBAdapter dbAdapter = adapterRegistry.getGroupDBAdapter();
        final List<GroupDBModel> modelList = dbAdapter.getItemListWhichNotDeleted();

        collectItems(modelList, groupIdInDatabase, hostsList, true);

        switch (sortMode) {
            // When no row is a Connection of type local, SessionConnector.NO_CONNECTION is
            // inserted at index 0.
            case SFTP:
                boolean isLocalConnectionContains = false;
                for (Object object : items) {
                    if (object instanceof Connection) {
                        Connection connection = (Connection) object;
                        if (connection.getItem() == ConnectionType.local) {
                            isLocalConnectionContains = true;
                            break;
                        }
                    }
                }
                if (!isLocalConnectionContains) {
                    items.add(0, SessionConnector.NO_CONNECTION);
                }
                break;
            // Only Connection rows whose scope is remote are kept; rows that are not Connection
            // instances stay. Removing through the iterator lets the list shrink during the loop
            // without a ConcurrentModificationException.
            case PortForwarding:
            case ExportSshKey:
                Iterator<Object> iterator = items.iterator();
                while (iterator.hasNext()) {
                    Object object = iterator.next();
                    if (object instanceof Connection) {
                        Connection connection = (Connection) object;
                        if (connection.getListItem() != ConnectionScope.remote) {
                            iterator.remove();
                        }
                    }
                }
                break;
            default:
                break;
        }

        rebuildItems();
    }

    /**
     * Must follow any rebuild of items: it fixes the group-first order, takes the unfiltered
     * snapshot and refreshes the group counts.
     */
    private void rebuildItems() {
        // groups go before all other items
        Collections.sort(items, new Comparator<Object>() {
            // Collections.sort is stable, so groups move ahead while every row keeps its relative
            // order; e.g. [hostA, group1, hostB] becomes [group1, hostA, hostB].
            @Override
            public int compare(Object lhs, Object rhs) {
                boolean lhsGroup = lhs instanceof GroupDBModel;
                boolean rhsGroup = rhs instanceof GroupDBModel;
                if (lhsGroup && !rhsGroup) return -1;
                if (rhsGroup && !lhsGroup) return 1;
                return 0;
            }
        });

        allItems.clear();
        allItems.addAll(items);

        updateNestedHostCounts();
    }

    /**
     * Applies from the next loadItems and the next bind.
     */
    public void setSortMode(SortMode sortMode){
        this.sortMode = sortMode;
    }

    @NonNull
    protected Comparator<Host> getHostComparator() {
        return hostComparators.get(currentSortMode());
    }

    @NonNull
    protected Comparator<GroupDBModel> getGroupComparator() {
        return groupComparators.get(currentSortMode());
    }

    /**
     * Reads "hosts_sort_type", defaulting to ByName; a stored string that is not a SortType
     * constant name makes valueOf throw IllegalArgumentException.
     */
    @NonNull
    protected SortType currentSortMode() {
        String sortType = AdapterRegistry.getInstance().getSharedPreferences()
                .getString("hosts_sort_type", DEFAULT_SORT.name());

        return SortType.valueOf(sortType);
    }

    private void sortHosts(List<Host> hosts) {
        Collections.sort(hosts, getHostComparator());
    }

    /**
     * At the root (null) it adds parentless groups and every host in hostsList, with no group
     * check. Below the root it adds direct child groups only when rootLevel is true, recurses into
     * each child, and adds hosts of the current group, so hosts of nested groups appear too.
     * Example: for parent 1 with child group 2, host A in group 2 and host B in group 1, items
     * gets group 2, A, then B. The recursion ends only when parent links form no cycle.
     */
    private void collectItems(List<GroupDBModel> modelList, Long parentGroupIdInDatabase, List<Host> hostsList, boolean rootLevel) {
        for (GroupDBModel item : modelList) {
            if (parentGroupIdInDatabase == null) {
                // check if item - root element
                if (item.getParentGroupId() == null) {
                    items.add(item);
                }
            } else {
                if (parentGroupIdInDatabase.equals(item.getParentGroupId())) {
                    if (rootLevel) {
                        items.add(item);
                    }
                    collectItems(modelList, item.getIdInDatabase(), hostsList, false /* rootLevel */);
                }
            }
        }

        if (parentGroupIdInDatabase == null) {
            items.addAll(hostsList);
        } else {
            for (Host host : hostsList) {
                // Hosts with no group are skipped below the root.
                if (host.getGroup() != null && parentGroupIdInDatabase.equals(host.getGroup().getIdInDatabase())) {
                    items.add(host);
                }
            }
        }
    }

    private void updateNestedHostCounts() {
        for (Object item : items) {
            if (item instanceof GroupDBModel) {
                int count = countNestedHosts((GroupDBModel) item);
                ((GroupDBModel) item).setCountAllNestedHosts(count);
            }
        }
    }

    /**
     * Counts non-deleted hosts in this group and all its subgroups, with one host count and one
     * subgroup query per group visited; e.g. 2 hosts plus a subgroup holding 3 gives 5.
     */
    private int countNestedHosts(GroupDBModel item) {
        // get number of children in this folder
        int count = hostsDbAdapter.getItemsCountWhichNotDeleted(item.getIdInDatabase());
        // count children of all subfolders
        final List<GroupDBModel> subgroups = groupDbAdapter.getItemsListByGroupId(item.getIdInDatabase());
        for (GroupDBModel subgroup : subgroups) {
            count += countNestedHosts(subgroup);
        }

        return count;
    }

    /**
     * Visibility, text and styling are reset on each bind because row views are recycled.
     */
    private void bindViewHolder(SelectableConnectionItem holder, SpannableStringBuilder descriptionBuilder) {
        holder.icon.setImageResource(holder.listener.getIconResId());
        // Italic marks host descriptions and normal type marks group descriptions; an empty
        // description keeps the previous style.
        if (!TextUtils.isEmpty(descriptionBuilder)) {
            holder.description.setEllipsize(TextUtils.TruncateAt.END);
            if (holder.selectable) {
                holder.description.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.description.setTypeface(null, Typeface.NORMAL);
            }
        }

        holder.container.setVisibility(View.GONE);
        holder.description.setText(descriptionBuilder);

        int opened = 0;
        // Each used host whose local id equals the row's item id counts as one open session; group
        // rows have no connection and never match.
        for (UsedHost usedHost : SessionManager.getInstance().getUsedHosts()) {
            if (holder.connection != null && usedHost.getLocalId() != null
                    && usedHost.getLocalId().equals(holder.connection.getItemId())) {
                // Only the first match switches to the active icon and replaces the description
                // with the active text.
                if (opened == 0) {
                    holder.icon.setImageResource(holder.listener.getActiveIconResId());
                    holder.description.setText(R.string.active);
                    holder.description.setTypeface(null, Typeface.NORMAL);
                    holder.selected = true;
                }

                opened++;

                // A stored session that is not connected shows the container, whose click closes
                // it; with several, the last such session's listener wins.
                if (SessionManager.getInstance().getSession(usedHost.getItemId()) != null &&
                        !SessionManager.getInstance().getSession(usedHost.getItemId()).isConnected()) {
                    holder.container.setVisibility(View.VISIBLE);
                    holder.container.setOnClickListener(createSessionClickListener(usedHost.getItemId()));
                }
            }
        }

        // SFTP mode never shows the badge; INVISIBLE keeps its space in the layout.
        if (opened != 0 && sortMode != SortMode.SFTP) {
            holder.badge.setText(String.valueOf(opened));
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setOnClickListener(new ConnectionMenuListener(holder));
        } else {
            holder.badge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the session before closing it and then clears its listener; a null lookup only skips
     * the clearing.
     */
    private View.OnClickListener createSessionClickListener(final long sessionId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TerminalSession session = SessionManager.getInstance().getSession(sessionId);
                SessionManager.getInstance().closeSession(sessionId, true);
                if (session != null) {
                    session.setListener(null);
                }
            }
        };
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * A recycled view without a holder tag is replaced by a new cell. The tag is cast to
     * SelectableConnectionItem, so the grid holder must be of that type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null || view.getTag() == null) {
            view = createView(inflater, parent);
        }

        final Object item = items.get(position);
        final SelectableConnectionItem tag = (SelectableConnectionItem) view.getTag();

        if (item instanceof Host) {
            Host host = (Host) item;
            tag.itemId = host.getItemId();
            // An empty title falls back to the display name.
            String label = host.getTitle();
            if (TextUtils.isEmpty(label)) {
                tag.name.setText(host.getDisplayName());
            } else {
                tag.name.setText(label);
            }
            tag.selectable = true;
            tag.listener = ConnectionIcons.getIcon(host.getConnectionInfo());
            tag.connection = host;
            // Tags are highlighted against the last filter tokens.
            final SpannableStringBuilder builder = highlighter.buildHighlightedTags(host, filterTokens);
            bindViewHolder(tag, builder);
        } else {
            // Any non-Host row is treated as a group, so another type would fail this cast.
            GroupDBModel model = (GroupDBModel) item;
            // The plural text gets the nested count set by updateNestedHostCounts.
            String hostsCount = MessageFormat.format(context.getResources().getString(R.string.hosts_plurals),
                    model.getCountAllNestedHosts());
            tag.itemId = model.getIdInDatabase();
            String name = model.getTitle();
            tag.name.setText(name);
            tag.selectable = false;
            tag.listener = ConnectionIcons.DEFAULT_ICON;
            tag.badge.setVisibility(View.INVISIBLE);
            // A null connection stops this recycled holder from matching sessions of a host it
            // showed before.
            tag.connection = null;
            SpannableStringBuilder hostsCountOnly = new SpannableStringBuilder(hostsCount);
            bindViewHolder(tag, hostsCountOnly);
        }

        return view;
    }

    /**
     * Yields no candidates: setFilter publishes this empty list, publishItems ignores it, and the
     * rows are filtered in applyTokens, which setFilter calls first.
     */
    @Override
    protected Collection findMatches(String token) {
        return new ArrayList<>();
    }

    /**
     * Rebuilds items from allItems. A host needs every token to match, while a group needs only
     * one token that prefixes its lowercased title. Example: for "web prod", a host titled "web-1"
     * tagged "prod" stays, a group "Production" stays, and a group "my web" is dropped. Results
     * keep allItems order until the refresh after setFilter re-sorts them.
     */
    @Override
    protected void applyTokens(@NonNull final String[] tokens) {
        items.clear();
        filterTokens = tokens;
        // No tokens restores every unfiltered row.
        if (tokens == null || tokens.length == 0){
            items.addAll(allItems);
            return;
        }

        for (Object item : allItems) {
            if (item instanceof Host) {
                Host host = (Host) item;
                String address = highlighter.buildHighlightedTags(host, tokens).toString();
                boolean addToResult = true;
                for (String token : tokens) {
                    // A host is kept only when every token appears in its tags, its address or its
                    // label. The values are lowercased, as the tokens are already lowercase.
                    if (!address.toLowerCase(Locale.getDefault()).contains(token)
                            && !host.getAddress().toLowerCase(Locale.getDefault()).contains(token)
                            && (host.getTitle() == null || !host.getTitle().toLowerCase(Locale.getDefault()).contains(token))) {
                        addToResult = false;
                        break;
                    }
                }

                if (addToResult && !items.contains(host)) {
                    items.add(host);
                }
            } else if (item instanceof GroupDBModel) {
                GroupDBModel group = (GroupDBModel) item;
                for (String token : tokens) {
                    // An empty token, as a leading space produces, prefixes every title, so in
                    // that case every group matches.
                    if (group.getTitle().toLowerCase(Locale.getDefault()).startsWith(token)) {
                        if (!items.contains(group)) {
                            items.add(group);
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike the hidden base header, this one shows the section title of the row.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder = new HeaderHolder();
            holder.text = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        holder.text.setText(getSectionTitle(position));

        return convertView;
    }

    /**
     * The id is the title's hash, so after sorting the groups share one header and the hosts
     * another.
     */
    @Override
    public long getHeaderId(int position) {
        return getSectionTitle(position).hashCode();
    }

    private CharSequence getSectionTitle(int position) {
        Object item = getItem(position);
        String sectionTitle = unknownSectionTitle;
        if (item instanceof Host) {
            sectionTitle = hostsSectionTitle;
        } else if (item instanceof GroupDBModel) {
            sectionTitle = groupSectionTitle;
        }

        return sectionTitle;
    }

    public Long getParentGroupId() {
        return parentGroupId;
    }


    /**
     * Session badge menu: a connect entry, one entry per open session of this connection, then a
     * close entry.
     */
    private class ConnectionMenuListener implements View.OnClickListener {
        private final SelectableConnectionItem holder;

        public ConnectionMenuListener(SelectableConnectionItem holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(final View view) {
            final PopupMenu menu = new PopupMenu(context, view);
            // Ids -1 and -2 mark the connect and close entries; session entries use the session id
            // narrowed to int.
            menu.getMenu().add(Menu.NONE, -1, 0, context.getString(R.string.connect));
            // count stays one above the number of session entries added.
            int count = 1;
            for (UsedHost usedHost : SessionManager.getInstance().getUsedHosts()) {
                if (holder.connection.getAddress() != null && usedHost.getLocalId() != null &&
                        usedHost.getLocalId().equals(holder.connection.getItemId()) && usedHost.hasHostId()) {
                    String itemName = usedHost.getTitle();
                    // Untitled SSH sessions are named user@address when the URI carries user info,
                    // else by address; telnet uses the address, and other types keep the title as
                    // it is.
                    if (TextUtils.isEmpty(itemName)) {
                        switch (usedHost.getItem()) {
                            case ssh:
                                if (usedHost.getUri() != null && !TextUtils.isEmpty(usedHost.getUri().getUserInfo())) {
                                    itemName = String.format("%s@%s", usedHost.getUri().getUserInfo(), usedHost.getAddress());
                                } else {
                                    itemName = usedHost.getAddress();
                                }
                                break;
                            case telnet:
                                itemName = usedHost.getAddress();
                                break;
                            default:
                                break;
                        }
                    }
                    // Entries after the first show their place, e.g. "srv  (2)" for the second
                    // session.
                    String title = count > 1 ? String.format("%s  (%d)", itemName, count) : String.format("%s", itemName);
                    menu.getMenu().add(Menu.NONE, (int) usedHost.getItemId(), 0, title);
                    count++;
                }
            }
            // The close entry appears only if a session was listed: single-close text for exactly
            // one (count 2), close-all text otherwise.
            if (count != 1) {
                menu.getMenu().add(Menu.NONE, -2, 0, context.getString(count == 2 ? R.string.close_connection :
                        R.string.close_all_connection));
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int itemId = item.getItemId();
                    // -2 closes every session of the connection, -1 calls connectSilently, and any
                    // other id opens the terminal for that session.
                    if (itemId == -2) {
                        HostEvents.trackSessionClosedAll();
                        SessionManager.getInstance().closeSession(holder.connection);
                    } else if (itemId == -1) {
                        SshConnector.connectSilently(context, holder.connection);
                    } else {
                        SshConnector.openTerminal(context, holder.connection, item.getItemId());
                    }

                    return true;
                }
            });
            menu.show();
        }
    }
}
