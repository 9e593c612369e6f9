/*
 * Counts every snippet record returned by the snippet adapter's getItemList(null), with no filter,
 * so the result equals that list's size.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

import java.util.List;

public class SnippetCounter implements ObjectCounter {

    @Override
    public String getLabel() {
        return "Snippets";
    }

    @Override
    public long getCount() {
        long count = 0;
        List<SnippetDBModel> modelList = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemList(null);
        for (SnippetDBModel model : modelList) {
            // The loop variable is never read; each element adds exactly one.
            count++;
        }
        return count;
    }
}
