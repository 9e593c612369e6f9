package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;

/**
 * Hosts are read through the host_api view, whose config and group references are local ids
 * (null when the referenced row is gone).
 */
public class HostBulkApiAdapter extends BulkApiAdapter<HostBulk, HostDBModel> {

    public HostBulkApiAdapter(HostsDBAdapter hostsDBAdapter, BulkItemCreator<HostBulk, HostDBModel> localCreator,
                              BulkItemCreator<HostBulk, HostDBModel> remoteCreator) {
        super(hostsDBAdapter, localCreator, remoteCreator);
    }

    @Override
    protected String getApiView() {
        return "host_api";
    }
}
