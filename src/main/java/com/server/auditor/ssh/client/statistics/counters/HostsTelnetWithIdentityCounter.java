/*
 * Counts hosts that have a telnet config and whose config record, fetched by local id through the
 * telnet config adapter, reports an identity. Hosts with no telnet config are counted neither here
 * nor by HostsTelnetWithoutIdentityCounter.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

public class HostsTelnetWithIdentityCounter implements ObjectCounter {

    @Override
    public String getLabel() {
        return "Hosts Telnet (Identity)";
    }

    @Override
    public long getCount() {
        List<HostDBModel> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (HostDBModel hostDBModel : hostList) {
            if (hostDBModel.hasTelnetConfig()) {
                // The host stores only the telnet config's local id, so each host with a telnet
                // config needs one more adapter lookup before hasIdentity can be read.
                Long telnetConfigId = hostDBModel.getTelnetConfigId();
                if (AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId.longValue()).hasIdentity()) {
                    count++;
                }
            }
        }
        return count;
    }
}
