/*
 * Session id and connection with no setters; SidePanelManagerImpl posts one on the event bus each
 * time the side drawer opens.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.models.connections.Connection;

public class SessionInfo {
    private int sessionId;
    private Connection connection;

    public SessionInfo(int sessionId, Connection connection) {
        this.sessionId = sessionId;
        this.connection = connection;
    }

    public int getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }
}
