/*
 * Base of a template-method pair: a factory keeps one connection ID, a session registry and a
 * transport provider, and open() checks the ID before handing all three to the subclass's
 * createChannel, which builds and registers the typed session.
 */
package com.server.auditor.ssh.client.ssh.channel.base;

import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.transport.base.AbstractTransport;
import com.server.auditor.ssh.client.session.service.SessionRegistry;

public abstract class ChannelFactory<T extends Session2, C extends AbstractTransport> {

    /**
     * These three fields are set once in the constructor and read only by open(), so each factory
     * instance opens channels for a single connection.
     */
    private long connectionId;
    private SessionRegistry sessionService;
    private ChannelProvider<C> channelProvider;

    protected ChannelFactory(long connectionId,
                             SessionRegistry sessionRegistry,
                             ChannelProvider<C> channelProvider) {
        this.connectionId = connectionId;
        this.sessionService = sessionRegistry;
        this.channelProvider = channelProvider;
    }

    public final T open() {
        // The check runs on every open(), not at construction, so a factory built with 0 or a
        // negative ID fails only when it is used.
        if (connectionId <= 0) {
            throw new IllegalArgumentException("ID of connection can not be less or equals than 0");
        }
        return createChannel(connectionId, sessionService, channelProvider);
    }

    protected abstract T createChannel(long connectionId,
                                       SessionRegistry sessionRegistry,
                                       ChannelProvider<C> channelProvider);
}
