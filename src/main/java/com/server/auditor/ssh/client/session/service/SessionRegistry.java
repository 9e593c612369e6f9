package com.server.auditor.ssh.client.session.service;

import com.valmenex.terminal.session.ManagedSession;
import com.valmenex.terminal.session.SftpSession;
import com.valmenex.terminal.session.TerminalSession;

/**
 * Represents interface that allows to add session to the shared
 * list of sessions
 */
public interface SessionRegistry {
    /**
     * Ids are stored as int keys, so only the low 32 bits are used.
     */
    void addPortForwardingSession(long id, ManagedSession session);
    void addTerminalSession(long id, TerminalSession session, boolean shouldNotify);
    void addSftpSession(long id, SftpSession session);
}
