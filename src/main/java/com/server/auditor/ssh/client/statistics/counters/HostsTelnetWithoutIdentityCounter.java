/*
 * Counts hosts that have a telnet config and whose config record, fetched by local id from the
 * telnet config adapter, reports no identity. It is the negated twin of
 * HostsTelnetWithIdentityCounter over the same hosts.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

public class HostsTelnetWithoutIdentityCounter implements ObjectCounter {

    @Override
    public String getLabel() {
        return "Hosts Telnet (Without Identity)";
    }

    @Override
    public long getCount() {
        List<HostDBModel> hostList = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (HostDBModel hostDBModel : hostList) {
            if (hostDBModel.hasTelnetConfig()) {
                Long telnetConfigId = hostDBModel.getTelnetConfigId();
                // This is the same lookup as in the with-identity telnet counter with the test
                // negated, so the two counts add up to the number of hosts that have a telnet
                // config.
                if (!AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId.longValue()).hasIdentity()) {
                    count++;
                }
            }
        }
        return count;
    }
}
