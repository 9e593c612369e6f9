/*
 * Wraps a single session name string so it can be posted as an event.
 */
package com.server.auditor.ssh.client.session.events;

public class SessionName {
    public final String sessionName;

    public SessionName(String sessionName) {
        this.sessionName = sessionName;
    }
}
