package com.server.auditor.ssh.client.adapters.hosts;

import android.text.TextUtils;

import com.server.auditor.ssh.client.models.Host;

import java.util.Comparator;

public class HostByLabelComparator implements Comparator<Host> {
    @Override
    public int compare(Host object1, Host object2) {
        return compareByLabel(object1, object2);
    }

    /**
     * An empty label falls back to the address, so unlabeled hosts sort among labeled ones by
     * their address, ignoring case.
     */
    public int compareByLabel(Host host1, Host host2) {
        String compared1 = host1.getTitle();
        String compared2 = host2.getTitle();
        if (TextUtils.isEmpty(compared1)) {
            compared1 = host1.getAddress();
        }
        if (TextUtils.isEmpty(compared2)) {
            compared2 = host2.getAddress();
        }
        return compared1.compareToIgnoreCase(compared2);
    }
}
