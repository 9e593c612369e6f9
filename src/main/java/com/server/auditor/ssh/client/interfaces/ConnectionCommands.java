/*
 * Declares three navigation calls and keeps no state; the implementer opens the matching screen
 * for the connection or used host it is given.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Screens the main activity opens for a connection: its editor, a duplicate of it, or the
 * details of a used host.
 */
public interface ConnectionCommands {
    void edit(Connection connection);

    void replicate(Connection connection);

    void showDetails(UsedHost host);
}
