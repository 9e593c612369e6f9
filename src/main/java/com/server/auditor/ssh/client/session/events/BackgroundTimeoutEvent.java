/*
 * Carries the delay after which a background countdown closes open sessions.
 */
package com.server.auditor.ssh.client.session.events;

public class BackgroundTimeoutEvent {
    public final long timeoutMillis;

    public BackgroundTimeoutEvent(long timeoutMillis){
        this.timeoutMillis = timeoutMillis;
    }
}
