/*
 * Orders hosts by remote id rather than address. Hosts with a non-empty remote id come first, in
 * descending remote-id order, then hosts whose remote id is null or empty. Ties, and hosts without
 * a remote id, fall back to ascending item id.
 */
package com.server.auditor.ssh.client.adapters.hosts;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostByAddressComparator implements Comparator<Host> {
    @Override
    public int compare(Host object1, Host object2) {
        return compareByAddress(object1, object2);
    }

    public int compareByAddress(Host host1, Host host2) {
        boolean isLocalHost1 = TextUtils.isEmpty(host1.getRemoteId());
        boolean isLocalHost2 = TextUtils.isEmpty(host2.getRemoteId());
        if (isLocalHost1 && isLocalHost2) {
            return Long.valueOf(host1.getItemId()).compareTo(host2.getItemId());
        } else if (!isLocalHost1 && !isLocalHost2) {
            if (host2.getRemoteId().equals(host1.getRemoteId())) {
                return Long.valueOf(host1.getItemId()).compareTo(host2.getItemId());
            }
            // Arguments are reversed for descending order, e.g. remote id "b" sorts before "a".
            return host2.getRemoteId().compareTo(host1.getRemoteId());
        } else {
            if (isLocalHost1) {
                return 1;
            }
            return -1;
        }
    }
}
