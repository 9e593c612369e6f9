/*
 * Supplies local shell transports: each get() builds a new LocalShellTransport of type Local for
 * the path stored at construction.
 */
package com.server.auditor.ssh.client.ssh.transport.local;

import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.local2.LocalShellTransport;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

/**
 * It implements the raw ChannelProvider, so it can be passed where a
 * ChannelProvider<TerminalTransport> is expected through an unchecked conversion. Every get()
 * returns a TerminalTransport.
 */
public final class LocalTransportProvider implements ChannelProvider {

    private String path;

    @Override
    public AbstractTransport get() {
        return createTransport();
    }

    public LocalTransportProvider(String path) {
        this.path = path;
    }

    public TerminalTransport createTransport() {
        return new LocalShellTransport(TransportType.Local, path, "");
    }
}
