/*
 * Holds the settings shared by the SSH transport providers. The URI and authentication are fixed
 * at construction, and the other options arrive through setters. Subclasses read these fields only
 * when building a transport in get(), so the setters must be called before get().
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

import java.net.URI;

abstract class AbstractSshProvider<T extends AbstractTransport> implements ChannelProvider<T> {

    protected URI uri;
    protected Authentication authentication;
    /**
     * With no setter called, keepAliveInterval, columns and rows start at 0 and proxy at null.
     * These values go into the transport constructors unchanged.
     */
    protected int keepAliveInterval;
    protected int connectTimeout;
    protected PromptState proxy;
    protected int columns;
    protected int rows;

    protected AbstractSshProvider(URI uri, Authentication authentication) {
        this.uri = uri;
        this.authentication = authentication;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setProxy(PromptState proxy) {
        this.proxy = proxy;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
