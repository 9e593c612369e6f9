/*
 * Builds the comma-separated label text shown for a connection and bolds the parts matching search
 * filters. The constructor and reload() load the tag-to-host links into a list. getTagNames then
 * resolves those links into tag titles. Those titles are added after the protocol, identity and
 * icon labels. buildHighlightedTags joins that list and applies the highlighting. Links added or
 * removed after loading are not seen until reload() runs.
 */
package com.server.auditor.ssh.client.hostops;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ConnectionTagFormatter {

    /**
     * Snapshot of every tag-host link not marked deleted. Every lookup in getConnectionTags scans
     * this whole list rather than querying the database.
     */
    private final List<TagHostDBModel> tagHosts = new ArrayList<>();
    private Context context;

    public ConnectionTagFormatter(Context context) {
        this.context = context;
        tagHosts.addAll(
                AdapterRegistry.getInstance()
                        .getTagHostDBAdapter()
                        .getItemListWhichNotDeleted()
        );
    }

    /**
     * Replaces the cached links with a fresh read. Clearing first keeps stale links from outliving
     * their deletion.
     */
    public void reload() {
        tagHosts.clear();
        tagHosts.addAll(
                AdapterRegistry.getInstance()
                        .getTagHostDBAdapter()
                        .getItemListWhichNotDeleted()
        );
    }

    /**
     * Filters are regular expressions run over the joined text, so a match may cross the ", "
     * separators. For example, names ["ssh", "root"] give "ssh, root", and filter "ro" bolds
     * characters 5 to 7. Empty filters are skipped, and filters that fail to compile are silently
     * ignored.
     */
    public SpannableStringBuilder buildHighlightedTags(Connection host, String... filters) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        List<String> tagNames = getTagNames(host);
        for (int i = 0; i < tagNames.size(); i++) {
            s.append(tagNames.get(i));
            if (i < tagNames.size() - 1) s.append(", ");
        }
        if (filters != null) {
            for (String filter : filters) {
                if (TextUtils.isEmpty(filter)) continue;
                try {
                    Pattern p = Pattern.compile(filter);
                    Matcher m = p.matcher(s);
                    while (m.find()) {
                        // A pattern such as "x*" matches the empty string at every position.
                        // Skipping those matches avoids zero-width spans while find() keeps
                        // advancing.
                        if (m.start() == m.end()) continue;
                        s.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (PatternSyntaxException ignored) {}
            }
        }
        return s;
    }

    /**
     * Order of names: the protocol label(s), then the SSH identity username, the telnet identity
     * title, the lowercased connection icon name unless it is none, and finally the database tags.
     */
    public List<String> getTagNames(Connection host) {
        List<String> tagNames = new ArrayList<>();

        // local, telnet and ssh use the enum constant's text, while both_ssh_telnet adds the
        // localized telnet and ssh labels in that order. Any other value adds nothing.
        switch (host.getItem()) {
            case local:
            case telnet:
            case ssh:
                tagNames.add(host.getItem().toString());
                break;
            case both_ssh_telnet: {
                tagNames.add(context.getString(R.string.telnet_tag));
                tagNames.add(context.getString(R.string.ssh_tag));
                break;
            }
        }

        // Remote SSH properties are dereferenced without a null check, so callers must pass a
        // connection that has them. Telnet properties and their identity are checked step by step
        // instead.
        if (!TextUtils.isEmpty(host.getRemoteSshProperties().getIdentityUsername())) {
            tagNames.add(host.getRemoteSshProperties().getIdentityUsername());
        }
        if (host.getTelnetProperties() != null && host.getTelnetProperties().getIdentity() != null
                && !TextUtils.isEmpty(host.getTelnetProperties().getIdentity().getTitle())) {
            tagNames.add(host.getTelnetProperties().getIdentity().getTitle());
        }

        if (host.getConnectionInfo()!= ConnectionIcons.ConnectionIcon.none) {
            tagNames.add(host.getConnectionInfo().toString().toLowerCase());
        }

        for (TagDBModel tag : this.getConnectionTags(host)) {
            tagNames.add(tag.getTitle());
        }

        return tagNames;
    }

    /**
     * Collects the tags linked to this connection's item id. The HashSet drops repeats as judged
     * by TagDBModel's equals and hashCode.
     */
    private ArrayList<TagDBModel> getConnectionTags(Connection connection) {
        Set<TagDBModel> tags = new HashSet<>();
        for (TagHostDBModel tagHost : tagHosts) {
            if (connection.getItemId() == tagHost.getHostId()) {
                tags.add(AdapterRegistry.getInstance().getTagDBAdapter().getItemByLocalId(tagHost.getTagId()));
            }
        }

        ArrayList<TagDBModel> sortedTags = new ArrayList<>(tags);
        // Sorting and then reversing yields TagDBModel's natural order from last to first.
        Collections.sort(sortedTags);
        Collections.reverse(sortedTags);
        return sortedTags;
    }
}
