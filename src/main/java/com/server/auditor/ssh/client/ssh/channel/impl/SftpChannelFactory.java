/*
 * Opens an SFTP file-system session for one connection. The base open() checks the ID, and
 * createChannel forwards to openSftp. That method takes a FileSystemTransport from the provider,
 * wraps it, tags the session with the connection ID and registers it.
 */
package com.server.auditor.ssh.client.ssh.channel.impl;

import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.transport.base.FileSystemTransport;
import com.server.auditor.ssh.client.session.service.SessionRegistry;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelFactory;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

public final class SftpChannelFactory
        extends ChannelFactory<FileSystemSession, FileSystemTransport> {

    public SftpChannelFactory(long connectionId,
                              SessionRegistry sessionRegistry,
                              ChannelProvider<FileSystemTransport> channelProvider) {
        super(connectionId, sessionRegistry, channelProvider);
    }

    @Override
    protected FileSystemSession createChannel(long connectionId,
                                        SessionRegistry sessionRegistry,
                                        ChannelProvider<FileSystemTransport> channelProvider) {
        return openSftp(connectionId, sessionRegistry, channelProvider);
    }

    protected FileSystemSession openSftp(long connectionId,
                                   SessionRegistry sessionRegistry,
                                   ChannelProvider<FileSystemTransport> channelProvider) {
        // One provider call per open, so each session gets whatever fresh transport the provider
        // builds.
        FileSystemTransport channel = channelProvider.get();
        FileSystemSession session = new FileSystemSession(channel);
        // The ID is set on the session before registration, so it is already present when the
        // registry receives the session.
        session.setConnectionId(connectionId);
        sessionRegistry.addSftpSession(connectionId, session);
        return session;
    }
}
