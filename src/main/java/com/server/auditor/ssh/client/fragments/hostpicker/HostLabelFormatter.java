package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class HostLabelFormatter implements LabelFormatter<Host> {
    @Override
    public String format(Host host) {
        return !host.getName().isEmpty() ? host.getName() : host.getRemoteSshProperties().getIdentityUsername() != null
                ? host.getRemoteSshProperties().getIdentityUsername() + "@" + host.getTitle()
                : host.getTitle();
    }
}
