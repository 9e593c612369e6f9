/*
 * Counts hosts that have a local config but no SSH config. A host holding both configs is counted
 * only by the SSH host counters, never here.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

public class LocalHostCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Hosts Local";
    }

    @Override
    public long getCount() {
        List<HostDBModel> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (HostDBModel hostDBModel : hostList) {
            // For example, a host with only a local config adds 1, and a host with both a local
            // config and an SSH config adds 0.
            if (!hostDBModel.hasSshConfig() && hostDBModel.hasLocalConfig()) {
                count++;
            }
        }
        return count;
    }
}
