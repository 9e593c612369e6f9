/*
 * Counts history records whose connection type equals the name of ConnectionType.ssh. It pairs
 * with LocalHistoryCounter, and a record of any other type is counted by neither.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.util.List;

public class SshHistoryCounter implements ObjectCounter {

    @Override
    public String getLabel() {
        return "History Ssh";
    }

    @Override
    public long getCount() {
        long count = 0;
        // Unlike most counters it reads getItemList(null) rather than getItemListWhichNotDeleted,
        // which gives it the same source list as the local history counter.
        List<HistoryDBModel> modelList = AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null);
        for (HistoryDBModel model : modelList) {
            if (ConnectionType.ssh.name().equals(model.getConnectionType())) {
                count++;
            }
        }
        return count;
    }
}
