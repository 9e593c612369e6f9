/*
 * Reports the size of the tag adapter's getItemListWhichNotDeleted list under the label "Tags",
 * counting every entry without a filter.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public class TagCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Tags";
    }

    @Override
    public long getCount() {
        return AdapterRegistry.getInstance().getTagDBAdapter().getItemListWhichNotDeleted().size();
    }
}
