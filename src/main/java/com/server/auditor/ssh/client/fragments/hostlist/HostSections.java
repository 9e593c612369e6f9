/*
 * Builds the ordered list of host items for the sectioned part of the host list, and every path
 * ends with a local terminal entry under the "other" section. With no usage history it shows the
 * last three stored hosts. Otherwise it lists the given top hosts, then up to three recent
 * connections that are not already among them. Recent connections are swapped for stored hosts
 * through the hosts database when their local id still finds one, so the constructor does database
 * reads on the calling thread.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionItemFactory;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.util.LocalUriHolder;

import java.util.ArrayList;
import java.util.List;

class HostSections {

    /**
     * Shared entry for the device's own shell; recent connections equal to it are left out, so it
     * appears only once, at the end.
     */
    public static final Host localHost = new Host(LocalUriHolder.getLocalUri().getHost(),
            "Local Terminal", new LocalProperties("/system/bin/sh"));
    /**
     * Filled once by the constructor; getItems returns this list itself rather than a copy.
     */
    private final List<ConnectionListItem> items = new ArrayList<>();

    HostSections(List<Host> hosts, List<UsedHost> usedHosts, List<Host> topHosts) {
        if (usedHosts.isEmpty()) {
            // Without history, show up to the last three hosts
            for (int i = hosts.size() - 1; i >= 0; i--) {
                // Only the last three indexes pass, visited from the end, so with five hosts the
                // items for indexes 4, 3 and 2 are added in that order; with fewer than three
                // hosts all of them are added.
                if (i >= hosts.size() - 3) {
                    items.add(ConnectionItemFactory.createHostItem(hosts.get(i), R.string.last_hosts_title));
                }
            }
            addLocalTerminal();
        } else {
            populateItems(usedHosts, topHosts);
        }
    }

    private void populateItems(List<UsedHost> usedHosts, List<Host> topHosts) {
        items.clear();
        items.addAll(ConnectionItemFactory.createItems(topHosts, R.string.frequently_using_hosts));

        List<Connection> recentConnections = collectRecentConnections(usedHosts, topHosts);
        items.addAll(ConnectionItemFactory.createItems(recentConnections, R.string.recent_connections));

        addLocalTerminal();
    }

    private void addLocalTerminal() {
        items.add(ConnectionItemFactory.createHostItem(localHost, R.string.other));
    }

    @NonNull
    private List<Connection> collectRecentConnections(List<UsedHost> usedHosts, List<Host> topHosts) {
        final List<Connection> recentConnections = new ArrayList<>();
        // History entries are taken in list order, so earlier entries win the three slots.
        for (UsedHost host : usedHosts) {
            boolean containsSameTopHost = containsSameHost(topHosts, host);
            // An entry is skipped when it names a top host, repeats a connection already
            // collected, or is the local terminal.
            if (!containsSameTopHost &&
                    !containsConnection(recentConnections, host) &&
                        !host.isSameConnection(localHost)) {
                Connection connection = resolveConnection(host);
                recentConnections.add(connection);
            }
            // The cap is checked after each entry, so at most three connections come back even
            // when more qualify.
            if (recentConnections.size() >= 3) {
                break;
            }
        }
        return recentConnections;
    }

    private boolean containsSameHost(List<Host> hosts, UsedHost usedHost) {
        boolean containsSameHost = false;
        for (Host host : hosts) {
            // Entries without a host id never match here, so they can only show up as recent
            // connections.
            if (usedHost.hasHostId() && usedHost.getLocalId().equals(host.getLocalId())) {
                containsSameHost = true;
                break;
            }
        }
        return containsSameHost;
    }

    private Connection resolveConnection(UsedHost usedHost) {
        Connection connection = usedHost;
        // Falls back to the history entry itself when it has no local id or the database no longer
        // returns that host.
        if(usedHost.getLocalId() != null) {
            Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(usedHost.getLocalId());
            if (host != null) {
                connection = host;
            }
        }
        return connection;
    }

    private boolean containsConnection(List<Connection> connections, Connection connection) {
        boolean contains = false;
        for (Connection compare : connections) {
            // Each collected connection, which may already be a resolved stored host, is asked
            // through isSameConnection whether it matches the new history entry.
            if (compare.isSameConnection(connection)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public List<ConnectionListItem> getItems() {
        return items;
    }
}
