/*
 * Counts hosts that have an SSH config and whose config record, fetched by local id through the
 * SSH config adapter, reports an identity. Hosts without an SSH config fall into neither this
 * count nor HostsSshWithoutIdentityCounter's.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

public class HostsSshWithIdentityCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Hosts Ssh (Identity)";
    }

    @Override
    public long getCount() {
        List<HostDBModel> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (HostDBModel hostDBModel : hostList) {
            if (hostDBModel.hasSshConfig()) {
                // The host holds only the config's local id, so each host with an SSH config costs
                // one more adapter lookup to reach hasIdentity.
                Long sshConfigId = hostDBModel.getSshConfigId();
                if (AdapterRegistry.getInstance().getSshConfigDBAdapter().getItemByLocalId(sshConfigId.longValue()).hasIdentity()) {
                    count++;
                }
            }
        }
        return count;
    }
}
