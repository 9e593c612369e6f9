/*
 * Opens a port-forwarding session. The base open() checks the connection ID and reaches
 * createChannel, which delegates to openPortForward. That method takes a BackgroundTransport from
 * the provider, wraps it in a BackgroundSession and records it in the registry under the
 * connection ID before returning it.
 */
package com.server.auditor.ssh.client.ssh.channel.impl;

import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.transport.base.BackgroundTransport;
import com.server.auditor.ssh.client.session.service.SessionRegistry;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelFactory;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

public final class PortForwardChannelFactory
        extends ChannelFactory<BackgroundSession, BackgroundTransport> {

    public PortForwardChannelFactory(long connectionId,
                                     SessionRegistry sessionRegistry,
                                     ChannelProvider<BackgroundTransport> channelProvider) {
        super(connectionId, sessionRegistry, channelProvider);
    }

    @Override
    protected BackgroundSession createChannel(long connectionId,
                                               SessionRegistry sessionRegistry,
                                               ChannelProvider<BackgroundTransport> channelProvider) {
        return openPortForward(connectionId, sessionRegistry, channelProvider);
    }

    protected BackgroundSession openPortForward(long connectionId,
                                                 SessionRegistry sessionRegistry,
                                                 ChannelProvider<BackgroundTransport> channelProvider) {
        // Called once per open; the SSH providers shown build a new transport on every get().
        BackgroundTransport channel = channelProvider.get();
        BackgroundSession session = new BackgroundSession(channel);
        // Registration comes before the return, so the registry already holds the session when the
        // caller receives it. The connection ID is used only as the registry key here and is not
        // set on the session.
        sessionRegistry.addPortForwardingSession(connectionId, session);
        return session;
    }
}
