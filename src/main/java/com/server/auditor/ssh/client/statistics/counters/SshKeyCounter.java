/*
 * Reports the size of the SSH key adapter's getItemListWhichNotDeleted list under the label
 * "SSH-Keys", with no further filtering.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;

public class SshKeyCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "SSH-Keys";
    }

    @Override
    public long getCount() {
        return AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().size();
    }
}
