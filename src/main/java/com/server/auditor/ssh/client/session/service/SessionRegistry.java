package com.server.auditor.ssh.client.session.service;

import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session2.TerminalSession;

/**
 * Represents interface that allows to add session to the shared
 * list of sessions
 */
public interface SessionRegistry {
    /**
     * Ids are stored as int keys, so only the low 32 bits are used.
     */
    void addPortForwardingSession(long id, BackgroundSession session);
    void addTerminalSession(long id, TerminalSession session, boolean shouldNotify);
    void addSftpSession(long id, FileSystemSession session);
}
