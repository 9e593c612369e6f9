/*
 * Builds the history list shown by HistoryFragment. It reads history records with
 * getItemList(null), turns them into UsedHost items through the history dates adapter, and sorts
 * them by history id, highest first.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Background loader; loadInBackground returns the hosts from loadHistory.
 */
public class HistoryLoader extends android.support.v4.content.AsyncTaskLoader<List<UsedHost>> {
    public HistoryLoader(Context context) {
        super(context);
    }

    @Override
    public List<UsedHost> loadInBackground() {
        return loadHistory();
    }

    public List<UsedHost> loadHistory() {
        List<HistoryDBModel> historyDBModels = AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null);
        // The unchecked cast relies on the dates adapter returning UsedHost elements.
        List<UsedHost> hosts = (List<UsedHost>) AdapterRegistry.getInstance()
                                                               .getHistoryDatesDBAdapter()
                                                               .getItemsForBaseAdapter(historyDBModels, false);

        // The raw Comparator casts each element to UsedHost, so any other element type would throw
        // during the sort.
        Collections.sort(hosts, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareHosts((UsedHost) o1, (UsedHost) o2);
            }

            public int compareHosts(UsedHost host1, UsedHost host2) {
                // The arguments are swapped to sort in descending order, so ids 5, 9 and 7 come
                // out as 9, 7, 5; Long.compareTo avoids subtraction overflow.
                return Long.valueOf(host2.getHistoryId()).compareTo(host1.getHistoryId());
            }
        });
        return hosts;
    }
}
