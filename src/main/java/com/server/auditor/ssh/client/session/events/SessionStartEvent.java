/*
 * Event payload bundling a started session's type, connection, session object and local id. It is
 * built in one immutable step because all of its fields are final and assigned in the constructor.
 */
package com.server.auditor.ssh.client.session.events;

import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.sessiontype.SessionType;
import com.server.auditor.ssh.client.models.connections.Connection;

public class SessionStartEvent {

    public final Connection connection;

    public final Session2 sessionInfo;

    public final int localId;

    public final SessionType type;

    public SessionStartEvent(SessionType type, Connection connection, Session2 sessionInfo, int localId) {
        this.connection = connection;
        this.sessionInfo = sessionInfo;
        this.localId = localId;
        this.type = type;
    }
}
