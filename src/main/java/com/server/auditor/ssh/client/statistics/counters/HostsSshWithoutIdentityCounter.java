/*
 * Counts hosts that have an SSH config and whose config record, fetched by local id from the SSH
 * config adapter, reports no identity. Together with HostsSshWithIdentityCounter it splits only
 * hosts that have an SSH config.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

public class HostsSshWithoutIdentityCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Hosts Ssh (Without Identity)";
    }

    @Override
    public long getCount() {
        List<HostDBModel> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (HostDBModel hostDBModel : hostList) {
            if (hostDBModel.hasSshConfig()) {
                Long sshConfigId = hostDBModel.getSshConfigId();
                // This is the same lookup as in the with-identity counter with the test negated,
                // so a change to the lookup must be made in both classes.
                if (!AdapterRegistry.getInstance().getSshConfigDBAdapter().getItemByLocalId(sshConfigId.longValue()).hasIdentity()) {
                    count++;
                }
            }
        }
        return count;
    }
}
