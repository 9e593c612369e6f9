package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class HostLabelFormatter implements LabelFormatter<Host> {
    @Override
    public String format(Host host) {
        return !host.getName().isEmpty() ? host.getName() : host.getRemoteSshProperties().getUsername() != null
                ? host.getRemoteSshProperties().getUsername() + "@" + host.getTitle()
                : host.getTitle();
    }
}
