/*
 * Supplies the rows of a home-screen widget list. When the "is_widget_enabled" preference is true,
 * onDataSetChanged rebuilds the shared items list in two parts: first one Terminals row for each
 * used host from SessionManager, then one Hosts row for each stored host, sorted by the comparator
 * chosen from the "hosts_sort_type" preference. getViewAt turns each item into a RemoteViews row
 * and attaches a fill-in intent whose extras tell the widget provider what was tapped. When the
 * preference is false the list is emptied, so getCount returns zero.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.hosts.HostByAddressComparator;
import com.server.auditor.ssh.client.adapters.hosts.HostByLabelComparator;
import com.server.auditor.ssh.client.adapters.hosts.HostsGroupAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.hostops.ConnectionTagFormatter;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.sort.SortType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HostListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    private List<WidgetListItem> items = new ArrayList<>();
    private SharedPreferences preferences;
    /**
     * Only ByName and ByDate are registered, so getComparator returns null for any other sort
     * type, and that null is passed straight to Collections.sort; ByDate maps to
     * HostByAddressComparator.
     */
    private static final Map<SortType, Comparator<Host>> comparators = new HashMap<>();
    private ConnectionTagFormatter subtitleFormatter;

    static {
        comparators.put(SortType.ByName, new HostByLabelComparator());
        comparators.put(SortType.ByDate, new HostByAddressComparator());
    }

    public HostListRemoteViewsFactory(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.subtitleFormatter = new ConnectionTagFormatter(context);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget_list_item);
        // A position past the end of items yields the bare row layout with nothing bound.
        if (position < items.size()) {
            WidgetListItem item = items.get(position);
            row.setTextViewText(R.id.header_text, item.getTitle());
            row.setImageViewResource(R.id.icon_image, item.getIconResId());
            row.setTextViewText(R.id.footer_text, item.getSubtitle());
            // Only the first item of each section is highlighted, so the header showing the
            // owner's enum name, Hosts or Terminals, appears once above each section.
            if(items.get(position).isHighlighted()) {
                row.setViewVisibility(R.id.tvHeaderListItem, View.VISIBLE);
                row.setTextViewText(R.id.tvHeaderListItem, items.get(position).getOwner().toString());
            } else {
                row.setViewVisibility(R.id.tvHeaderListItem, View.GONE);
            }

            Intent iconClickIntent = new Intent();
            // Terminal rows carry the session id and the used host so a tap can return to that
            // session. Their extra button becomes a close button with its own fill-in intent. The
            // id is put as a long here and as an int for closing, which matches how the provider
            // reads each extra.
            if(item.getOwner() == WidgetListItem.ItemType.Terminals) {
                row.setViewVisibility(R.id.button_more, View.VISIBLE);
                row.setImageViewResource(R.id.button_more, R.drawable.ic_action_close_widget);
                iconClickIntent.putExtra("active_connection_item", (long) item.getConnectionId());
                iconClickIntent.putExtra("connection_item", item.getConnection());

                Intent closeClickIntent = new Intent();
                closeClickIntent.putExtra("connection_close_item", item.getConnectionId());
                row.setOnClickFillInIntent (R.id.button_more, closeClickIntent);
            } else {
                row.setViewVisibility(R.id.button_more, View.INVISIBLE);
                // Host rows get "host_item" only when the host has a local id; without it the
                // provider finds none of the extras it checks and falls through to opening the
                // main screen.
                if (item.getConnection().getLocalId() != null) {
                    iconClickIntent.putExtra("host_item", item.getConnection().getLocalId());
                }
            }
            // Fill-in intents are merged with the template pending intent that the provider sets
            // on the list, so the provider receives these extras.
            row.setOnClickFillInIntent(R.id.llHomeScreenListViewItem, iconClickIntent);
        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Items are cleared in both branches, so a disabled widget always shows an empty list.
        if(preferences.getBoolean("is_widget_enabled", false)) {
            items.clear();
            // Both builders are handed this same list, so the terminal section and the active
            // counts in the host section come from one read of the sessions.
            final List<UsedHost> usedHosts = SessionManager.getInstance().getUsedHosts();
            // Items are built on a separate thread, which is awaited before returning
            Thread dataFetch = new Thread() {
                @Override
                public void run() {
                    addConnectionItems(usedHosts);
                    addHostItems(usedHosts);
                }
            };
            dataFetch.start();
            try {
                // join blocks until both builders finish, so the rows are in place when
                // onDataSetChanged returns to the widget host.
                dataFetch.join();
            } catch(InterruptedException ignored) {
            }
        } else {
            items.clear();
        }
    }

    private void addConnectionItems(List<UsedHost> usedHosts) {
        if (usedHosts != null) {
            boolean isFirst = true;
            for (UsedHost usedHost : usedHosts) {
                long hostId = usedHost.getItemId();
                WidgetListItem item = new WidgetListItem();
                if (!TextUtils.isEmpty(usedHost.getTitle())) {
                    item.setTitle(usedHost.getTitle());
                } else {
                    item.setTitle(usedHost.getUri().getAuthority());
                }
                // All stored hosts are loaded again for each used host. The active icon comes from
                // the host whose item id equals the used host's local id, and if no host matches,
                // the icon stays 0.
                for (Host host : AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter()) {
                    GroupSshPropertiesResolver.attachSshProperties(host);
                    if (usedHost.getLocalId() != null && usedHost.getLocalId().equals(host.getItemId())) {
                        item.setIconResId(ConnectionIcons.getIcon(host.getConnectionInfo()).getActiveIconResId());
                    }
                }
                item.setOwner(WidgetListItem.ItemType.Terminals);
                item.setSubtitle(usedHost.getCreatedAt());
                item.setConnection(usedHost);
                item.setConnectionId((int) hostId);
                if (isFirst) {
                    item.setHighlighted(true);
                }
                items.add(item);
                isFirst = false;
            }
        }
    }

    /**
     * Adds one Hosts item per stored host, in sorted order, after the terminal items. A host with
     * no title shows its address instead.
     */
    private void addHostItems(List<UsedHost> usedHosts) {
        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        Comparator<Host> comparator = getComparator();
        Collections.sort(hosts, comparator);
        boolean isFirst = true;
        for (Host host : hosts) {
            WidgetListItem item = new WidgetListItem();
            GroupSshPropertiesResolver.attachSshProperties(host);
            String title = host.getTitle();
            if (TextUtils.isEmpty(host.getTitle())) {
                title = host.getAddress();
            }
            item.setTitle(title);
            item.setConnection(host);
            item.setOwner(WidgetListItem.ItemType.Hosts);
            if (isFirst) {
                item.setHighlighted(true);
            }
            item.setActiveCount(0);
            boolean isConnected = false;
            // Counts the used hosts whose local id equals this host's item id. Any match gives the
            // active icon and a subtitle such as "Active: 2" for two open sessions to the host; no
            // match gives the normal icon and the formatter's tag text.
            if (usedHosts != null) {
                for (UsedHost activeHost : usedHosts) {
                    if (activeHost.getLocalId() != null && activeHost.getLocalId().equals(item.getConnection().getItemId())) {
                        item.setIconResId(ConnectionIcons.getIcon(host.getConnectionInfo()).getActiveIconResId());
                        item.setActiveCount(item.getActiveCount() + 1);
                        // The subtitle is rewritten on each match, so after the loop it holds the
                        // final count.
                        item.setSubtitle(String.format(Locale.getDefault(), "Active: %d", item.getActiveCount()));
                        isConnected = true;
                    }
                }
            }
            if (!isConnected) {
                item.setIconResId(ConnectionIcons.getIcon(host.getConnectionInfo()).getIconResId());
                item.setSubtitle(subtitleFormatter.buildHighlightedTags(host, new String[0]));
            }
            items.add(item);
            isFirst = false;
        }
    }

    protected Comparator<Host> getComparator() {
        return comparators.get(getSortType());
    }

    protected SortType getSortType() {
        // Falls back to HostsGroupAdapter.DEFAULT_SORT when nothing is stored; valueOf throws
        // IllegalArgumentException if the stored string is not the name of a SortType constant.
        return SortType.valueOf(preferences.getString("hosts_sort_type", HostsGroupAdapter.DEFAULT_SORT.name()));
    }
}
