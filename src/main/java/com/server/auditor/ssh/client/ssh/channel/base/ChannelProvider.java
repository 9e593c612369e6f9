/*
 * Supplies a transport of type T on demand; each factory shown calls get() once per opened
 * channel.
 */
package com.server.auditor.ssh.client.ssh.channel.base;

import com.valmenex.terminal.transport.base.AbstractTransport;

public interface ChannelProvider<T extends AbstractTransport> {
    T get();
}
