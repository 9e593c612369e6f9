/*
 * Wraps a saved host as a list row, computing its label, icon, group path and tag names once at
 * construction. matches tests the host's fields against a filter and records which kind of field
 * matched. getDescription uses that record to choose what appears beneath the title.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcon;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.util.SpanHighlighter;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class HostItem extends ConnectionListItem {
    /**
     * matches sets this as a side effect and getDescription reads it. A failed match leaves it
     * unchanged, so it keeps the last successful match kind.
     */
    protected MatchType matchType = MatchType.Unknown;
    private String[] groupNames;
    private String[] tagNames;
    private Connection connection;
    private ConnectionIcon icon;

    HostItem(final Host host, final int sectionId) {
        super(sectionId, "");
        // Assigned before populate, which reads the host through getConnection.
        connection = host;
        populate();
    }

    private static boolean isRecentItem(final ConnectionListItem listItem) {
        return R.string.recent_connections == listItem.getSectionId();
    }

    public void setMatchType(final MatchType matchType) {
        this.matchType = matchType;
    }

    private void populate() {
        final Host host = ((Host) getConnection());

        final String alias = host.getTitle();
        CharSequence description = TextUtils.isEmpty(alias) ? host.getDisplayName() : alias;

        // For rows in the recent-connections section with a non-empty uuid, the label becomes
        // formatDate of that uuid instead of the host's name.
        if (isRecentItem(this) && !TextUtils.isEmpty(host.getUuid())) {
            description = formatDate(host.getUuid());
        }
        setLabel(description);

        icon = ConnectionIcons.getIcon(host.getConnectionInfo());
        // Group names are resolved once here, and matchesQuery reads this cached array.
        groupNames = collectGroupNames(host);
        final List<String> tags = tagProvider.getTagNames(host);
        tagNames = new String[tags.size()];
        tags.toArray(tagNames);
    }

    /**
     * Checks run in a fixed order and the first hit sets matchType. Title, address or an ssh or
     * telnet username give Alias, then the URI gives Uri, then a group name gives Group, then a
     * tag gives Tag. Title, address, URI, group and tag names are lowercased before the contains
     * check but the filter is not; usernames are compared as they are.
     */
    private boolean matchesQuery(final String filter) {
        final com.server.auditor.ssh.client.models.Host host = (com.server.auditor.ssh.client.models.Host) getConnection();
        //alias, address or user contains filter string
        if (host.getTitle().toLowerCase(Locale.getDefault()).contains(filter)
                || host.getAddress().toLowerCase(Locale.getDefault()).contains(filter)
                || (host.getSshProperties() != null && host.getSshProperties().getIdentityUsername() != null && host.getSshProperties().getIdentityUsername().contains(filter))
                || (host.getTelnetProperties() != null && host.getTelnetProperties().getIdentityUsername() != null && host.getTelnetProperties().getIdentityUsername().contains(filter))) {
            setMatchType(MatchType.Alias);
            return true;
        }

        if (host.getUri() != null && host.getUri().toString().toLowerCase(Locale.getDefault()).contains(filter)) {
            setMatchType(MatchType.Uri);
            return true;
        }

        //groups contains filter string
        if (host.getGroup() != null) {
            for (final String groupName : groupNames) {
                if (groupName.toLowerCase(Locale.getDefault()).contains(filter)) {
                    setMatchType(MatchType.Group);
                    return true;
                }
            }
        }
        //tags contains filter string
        for (final String tagName : tagNames) {
            if (tagName.toLowerCase(Locale.getDefault()).contains(filter)) {
                setMatchType(MatchType.Tag);
                return true;
            }
        }
        return false;
    }

    private String[] collectGroupNames(final Host host) {
        final List<String> groups = new ArrayList<>();
        if (host.getGroup() != null) {
            groups.addAll(getGroupPath(host.getGroup().getIdInDatabase()));
        }
        return groups.toArray(new String[groups.size()]);
    }

    /**
     * Walks up from the given group through its parents with one database lookup per level, so the
     * names run from the host's own group to the top: a group "web" whose parent is "prod" gives
     * [web, prod]. It stops at a null id or a group that isn't found.
     */
    private List<String> getGroupPath(final Long groupId) {
        final List<String> groupPathList = new ArrayList<>();
        if (groupId != null) {
            final GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
            if (group != null) {
                groupPathList.add(group.getTitle());
                groupPathList.addAll(getGroupPath(group.getParentGroupId()));
            }
        }
        return groupPathList;
    }

    @Override
    @NonNull
    public Connection getConnection() {
        return connection;
    }

    @NonNull
    @Override
    public ConnectionIcon getIcon() {
        return icon;
    }

    @NonNull
    @Override
    public String getCommand() {
        if (getConnection().getItem() == ConnectionType.both_ssh_telnet
                || getConnection().getItem() == ConnectionType.none) {
            // Hosts with both or no protocol default to an ssh command on the address.
            return String.format("ssh %s", getConnection().getAddress());
        }
        return buildCommand(getConnection());
    }

    @NonNull
    @Override
    public CharSequence getDescription(final String[] keywords, final boolean isFilterEnabled) {
        final Host host = (com.server.auditor.ssh.client.models.Host) getConnection();

        String divider = " > ";
        String[] names = null;

        if (isRecentItem(this)) {
            final String alias = host.getTitle();
            names = new String[]{TextUtils.isEmpty(alias) ? host.getDisplayName() : alias};
            divider = "";
        } else if (isFilterEnabled) {
            boolean isAddress = true;
            switch (matchType) {
                case Group: {
                    names = groupNames;
                    isAddress = false;
                    break;
                }
                case Tag: {
                    names = tagNames;
                    divider = ", ";
                    isAddress = false;
                    break;
                }
            }

            if (isAddress) {
                names = new String[]{getAddress(host)};
                divider = "";
            }

        } else {
            names = collectGroupNames(host);
        }

        return SpanHighlighter.highlight(keywords, divider, 1, names);
    }

    @NonNull
    @Override
    public CharSequence getTitle(final String[] keywords) {
        return SpanHighlighter.highlight(keywords, "", 1, getLabel());
    }

    @Override
    public long getStableId() {
        return getConnection().getItemId();
    }

    @Override
    public boolean matches(final String pattern) {
        return matchesQuery(pattern);
    }

    /**
     * Unknown stays until a match succeeds; getDescription treats Alias, Uri and Unknown alike by
     * showing the address.
     */
    private enum MatchType {
        Alias,
        Uri,
        Group,
        Tag,
        Unknown
    }
}
