/*
 * Builds a host label: the title when it is non-empty, otherwise username@address when the
 * identity username is set, otherwise just the address.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import com.server.auditor.ssh.client.models.Host;

public class HostLabelFormatter implements LabelFormatter<Host> {
    @Override
    public String format(Host host) {
        return !host.getTitle().isEmpty() ? host.getTitle() : host.getRemoteSshProperties().getIdentityUsername() != null
                ? host.getRemoteSshProperties().getIdentityUsername() + "@" + host.getAddress()
                : host.getAddress();
    }
}
