/*
 * Event pairing a session type with a local session id; both fields are immutable after
 * construction.
 */
package com.server.auditor.ssh.client.session.events;

import com.valmenex.terminal.sessiontype.SessionType;

public class TerminalSessionEvent {
    public final int localId;

    public final SessionType terminal;

    public TerminalSessionEvent(SessionType terminal, int localId){
        this.localId = localId;
        this.terminal = terminal;
    }
}
