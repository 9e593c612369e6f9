/*
 * Implements the connection list's action callbacks by sending each one to the SSH connector, the
 * session manager, the history table or the supplied ConnectionCommands. After onEdit, onConnect,
 * onDelete and onConnectionSelected it calls the completion callback so the caller can refresh.
 * editConnection and onReplicate hand off to ConnectionCommands without calling it.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.Context;

import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.interfaces.ConnectionCommands;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;

public class ConnectionActionHandler implements ConnectionActionListener {
    private final Context context;
    private final HistoryDBAdapter historyDbAdapter;
    private final ConnectionCommands connectionActions;
    /**
     * Notified once after each completed action; protected so subclasses can signal it as well.
     */
    protected final ActionCompletionListener callback;

    public interface ActionCompletionListener {
        void onCompleted();
    }

    public ConnectionActionHandler(
            Context context,
            ActionCompletionListener callback,
            HistoryDBAdapter dbAdapter,
            ConnectionCommands connectionCommands
    ) {
        this.context = context;
        this.callback = callback;
        this.historyDbAdapter = dbAdapter;
        this.connectionActions = connectionCommands;
    }

    @Override
    public void onEdit(long id) {
        // Performs no edit itself and only reports completion.
        callback.onCompleted();
    }

    /**
     * The session for this id is closed first, then its history row is removed by the same local
     * id, so no live session remains for a deleted entry.
     */
    private void removeHistoryItem(long id) {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.closeSession(id, true);
        historyDbAdapter.removeItemByLocalId(id);
    }

    @Override
    public void onConnect(Connection connection) {
        SshConnector.connectSilently(context, connection);
        callback.onCompleted();
    }

    @Override
    public void onDelete(long[] ids) {
        // Each id is removed in turn, and the callback fires once after the whole batch rather
        // than per id.
        for (long id : ids) {
            removeHistoryItem(id);
        }
        callback.onCompleted();
    }

    @Override
    public void onConnectionSelected(Connection connection, long id) {
        // Opens a terminal for the connection under the given id before signalling completion.
        SshConnector.openTerminal(context, connection, id);
        callback.onCompleted();
    }

    @Override
    public void editConnection(Connection connection) {
        connectionActions.edit(connection);
    }

    @Override
    public void onReplicate(Connection connection) {
        connectionActions.replicate(connection);
    }
}
