package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

/**
 * Always shows only the host address, ignoring the title and the username.
 */
public class HostAddressFormatter implements LabelFormatter<Host> {
    @Override
    public String format(Host host) {
        return host.getAddress();
    }
}
