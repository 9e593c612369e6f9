/*
 * Declares callbacks only, with no state. onDelete receives every chosen id in one array rather
 * than one call per item, so an implementer can delete them as a batch.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * Actions a list screen hands to its presenter: open one item by local id, delete several, react
 * to a tap on a row, and connect, edit (add to hosts) or duplicate a connection.
 */
public interface ConnectionActionListener {
    void onEdit(long id);

    void onDelete(long[] ids);

    void onConnectionSelected(Connection connection, long id);

    void onConnect(Connection connection);

    void editConnection(Connection connection);

    void onReplicate(Connection connection);
}
