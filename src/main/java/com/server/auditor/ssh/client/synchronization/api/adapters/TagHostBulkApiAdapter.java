/*
 * Bulk adapter for tag-host links. It reads links through BulkApiAdapter's status query, then
 * keeps only those whose host still exists locally and is not marked deleted. A second adapter,
 * for hosts, is needed to look up each link's host.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag links are read through the tag_host_api view; links of hosts deleted on this device are
 * left out, since their host goes to the server as deleted.
 */
public class TagHostBulkApiAdapter extends BulkApiAdapter<TagHostBulk, TagHostDBModel> {

    /**
     * Used only for the host lookups in getUpdatedItems.
     */
    private final HostsDBAdapter mHostsDBAdapter;

    public TagHostBulkApiAdapter(TagHostDBAdapter tagHostDBAdapter, HostsDBAdapter hostsDBAdapter,
                                 BulkItemCreator<TagHostBulk, TagHostDBModel> localCreator,
                                 BulkItemCreator<TagHostBulk, TagHostDBModel> remoteCreator) {
        super(tagHostDBAdapter, localCreator, remoteCreator);
        mHostsDBAdapter = hostsDBAdapter;
    }

    @Override
    protected String getApiView() {
        // Fixed view name, because tag_host has no entry in API_VIEWS.
        return "tag_host_api";
    }

    @Override
    protected List<TagHostDBModel> getUpdatedItems() {
        List<TagHostDBModel> items = new ArrayList<>();
        for (TagHostDBModel item : super.getUpdatedItems()) {
            // The host id comes from the link reloaded from the table by its local id, because a
            // reference read through an API view can hold a server id, while the hosts adapter
            // looks hosts up by local id.
            HostDBModel host = mHostsDBAdapter.getItemByLocalId(mDbAdapter.getItemByLocalId(item.getIdInDatabase()).getHostId());
            // Status 2 marks a host deleted on this device. A missing host (null) also drops the
            // link, so links to hosts that no longer exist are never sent.
            if (host != null && host.getStatus() != 2) {
                items.add(item);
            }
        }
        return items;
    }
}
