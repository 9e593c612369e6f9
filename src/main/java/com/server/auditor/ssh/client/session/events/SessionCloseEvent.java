/*
 * Asks subscribers to close the session with the given id, routed by its session type.
 */
package com.server.auditor.ssh.client.session.events;

import com.valmenex.terminal.sessiontype.SessionType;

public class SessionCloseEvent {
    public final SessionType type;
    public final int sessionId;

    public SessionCloseEvent(SessionType type, int sessionId) {
        this.type = type;
        this.sessionId = sessionId;
    }
}
