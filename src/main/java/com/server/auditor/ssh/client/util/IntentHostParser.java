/*
 * Turns an incoming intent URI into a Host. It builds an ssh URI from the intent data, attaches a
 * group and tag named by an extra, then looks through the stored hosts for an equal one. Only when
 * none matches does it save the new host through the HostManager and assign the tag to the new
 * row.
 */
package com.server.auditor.ssh.client.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.hostops.TagManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class IntentHostParser {

    /**
     * intent.getData() must be non-null. Android's Uri.getPort() yields -1 when the URI has no
     * port. The password extra goes straight into the new Identity.
     */
    public static Host parseHostFromIntent(Intent intent) {
        Uri data = intent.getData();
        String groupName = intent.getStringExtra("com.serverauditor.groupname");
        String passwordExtra = intent.getStringExtra("com.serverauditor.password");

        URI uri = UriUtils.makeSshUri2(data.getUserInfo(), data.getHost(), data.getPort());

        Host host = null;
        if (uri != null) {
            // Both the group and the tag take the extra's name, or "ConnectBot" when it is missing
            // or empty.
            GroupDBModel group = getOrCreateGroup(groupName);
            TagDBModel tag = getOrCreateTag(groupName);
            Identity identity = new Identity(uri.getUserInfo(), passwordExtra, null, false);
            SshProperties sshProperties = new SshProperties(uri.getPort(), null, null, null, identity);
            host = new Host(uri.getHost(), uri.getHost(), sshProperties, null, null, group);
            List<TagDBModel> tags = new ArrayList<>();
            tags.add(tag);
            HostsDBAdapter adapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            SyncServiceHelper serviceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
            HostManager hostManager = AdapterRegistry.getInstance().getSyncCoordinator(serviceHelper);
            List<Host> hosts = adapter.getItemsForBaseAdapter();
            List<Host> sameHosts = new ArrayList<>();
            // A stored host matches when its address is equal and either both hosts have no group
            // or their group titles are equal. host is replaced by each match, so later rows are
            // compared against the stored host and the last match is the one returned.
            for (Host h : hosts) {
                if (h.getAddress().equals(host.getAddress())) {
                    if (h.getGroup() == null) {
                        if (host.getGroup() == null) {
                            sameHosts.add(h);
                            host = h;
                        }
                    } else {
                        if (host.getGroup() != null) {
                            if (h.getGroup().getTitle().equals(host.getGroup().getTitle())) {
                                sameHosts.add(h);
                                host = h;
                            }
                        }
                    }
                }
            }
            // An existing match is returned as stored: it is not saved again and does not get the
            // tag.
            if (sameHosts.isEmpty()) {
                long h = hostManager.saveHost(host);
                TagManager.assignTags(h, tags);
            }
        }

        return host;
    }

    /**
     * Returns the stored group that equals a fresh model of this name, relying on
     * GroupDBModel.equals. Otherwise it returns the fresh, unsaved model.
     */
    private static GroupDBModel getOrCreateGroup(String name) {
        String groupName = TextUtils.isEmpty(name) ? "ConnectBot" : name;
        GroupDBModel group = new GroupDBModel(groupName);
        List<GroupDBModel> groups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemList(null);

        if (groups.contains(group)) {
            group = groups.get(groups.indexOf(group));
        }

        return group;
    }

    /**
     * Same lookup as getOrCreateGroup, applied to tags through TagDBModel.equals.
     */
    private static TagDBModel getOrCreateTag(String name) {
        String tagName = TextUtils.isEmpty(name) ? "ConnectBot" : name;
        TagDBModel tag = new TagDBModel(tagName);
        List<TagDBModel> tags = AdapterRegistry.getInstance().getTagDBAdapter().getItemList(null);

        if (tags.contains(tag)) {
            tag = tags.get(tags.indexOf(tag));
        }

        return tag;
    }

}
