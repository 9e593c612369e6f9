/*
 * Wraps a connection from history as a row with a fixed used-host icon. The title is formatDate of
 * the connection's creation time and the description is its address.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.icons.ConnectionIcon;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.util.SpanHighlighter;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.Locale;

class UsedHostItem extends ConnectionListItem {
    private Connection connection;

    private final ConnectionIcon icon;

    private final String[] addresses;

    public UsedHostItem(@NonNull final UsedHost usedHost, final int sectionId) {
        super(sectionId, "");
        connection = usedHost;
        // The address is captured once here, so later changes to the connection don't reach the
        // description.
        addresses = new String[]{getAddress(usedHost)};
        setLabel(formatDate(usedHost.getCreatedAt()));
        icon = ConnectionIcons.USED_HOST;
    }

    @NonNull
    @Override
    public ConnectionIcon getIcon() {
        return icon;
    }

    @NonNull
    @Override
    public Connection getConnection() {
        return connection;
    }

    @NonNull
    @Override
    public String getCommand() {
        // Connections with both protocols use the address as the command.
        if (getConnection().getItem() == ConnectionType.both_ssh_telnet) {
            return getConnection().getAddress();
        }
        return buildCommand(getConnection());
    }

    @Override
    @NonNull
    public CharSequence getDescription(final String[] keywords, final boolean isFilterEnabled) {
        // Highlights the search keywords within the address captured at construction.
        return SpanHighlighter.highlight(keywords, "", 1, addresses);
    }

    @Override
    @NonNull
    public CharSequence getTitle(final String[] keywords) {
        return SpanHighlighter.highlight(keywords, "", 1, getLabel());
    }

    @Override
    public long getStableId() {
        return getConnection().getItemId();
    }

    @Override
    public boolean matches(final String pattern) {
        final Connection item = getConnection();
        // Only the lowercased URI is searched, so a connection without a URI never matches, and an
        // uppercase letter in the pattern never matches.
        return item.getUri() != null && item.getUri().toString().toLowerCase(Locale.getDefault()).contains(pattern);
    }
}
