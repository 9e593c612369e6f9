/*
 * Counts history records whose connection type string equals the name of ConnectionType.local.
 * SshHistoryCounter applies the same test for ssh to the list from the same getItemList(null)
 * call.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.List;

public class LocalHistoryCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "History Local";
    }

    @Override
    public long getCount() {
        long count = 0;
        List<HistoryDBModel> modelList = AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null);
        for (HistoryDBModel model : modelList) {
            // The stored type is compared with the enum constant's name, so it must match exactly,
            // case included. A null type never matches.
            if (ConnectionType.local.name().equals(model.getConnectionType())) {
                count++;
            }
        }
        return count;
    }
}
