/*
 * Handles actions on history-list entries mostly by passing them on. Connecting goes to
 * SshConnector, and replicate, edit and show-details go to the ConnectionCommands given to the
 * constructor. Deletion removes database rows through the two history adapters and then posts a
 * HistoryUpdateEvent, which open detail screens use to reload. Selecting an entry also sends an
 * analytics event that names the kind of connection.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.Context;

import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDatesDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.interfaces.ConnectionCommands;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.net.URI;

public class HistoryConnectionHandler implements ConnectionActionListener {


    private final Context context;
    private final HistoryDBAdapter historyAdapter;
    private final HistoryDatesDBAdapter historyDatesAdapter;
    private final ConnectionCommands connectionAdapter;

    public HistoryConnectionHandler(
            Context context,
            HistoryDBAdapter historyAdapter, 
            HistoryDatesDBAdapter historyDatesAdapter, 
            ConnectionCommands connectionAdapter
    ) {
        this.context = context;
        this.historyAdapter = historyAdapter;
        this.historyDatesAdapter = historyDatesAdapter;
        this.connectionAdapter = connectionAdapter;
    }

    @Override
    public void onEdit(long itemId) {
    }

    @Override
    public void onConnect(Connection connection) {
        SshConnector.connectSilently(context, connection);
    }

    @Override
    public void onReplicate(Connection connection) {
        connectionAdapter.replicate(connection);
    }

    @Override
    public void editConnection(Connection connection) {
        connectionAdapter.edit(connection);
    }

    @Override
    public void onDelete(long[] ids) {
        // ids are history-dates local ids. One HistoryUpdateEvent is posted per call, after all
        // rows are handled, even when ids is empty or nothing was removed.
        for (long id : ids) {
            deleteHistoryItem(id);
        }
        // notify history
        EventBusHolder.getEventBus().post(new HistoryUpdateEvent());
    }

    @Override
    public void onConnectionSelected(Connection connection, long itemId) {
        // The connection must be a UsedHost, or the cast throws before tracking runs.
        connectionAdapter.showDetails((UsedHost)connection);
        trackConnectionStart(connection);
    }

    /**
     * Picks one label in order of priority. A working directory marks a local connection even if
     * SSH properties also exist. Otherwise SSH properties give the key label when a key model is
     * set and the password label when it is not. With neither, the label stays Without Config.
     */
    private void trackConnectionStart(Connection connection) {
        SshProperties sshProperties = connection.getSshProperties();
        LocalProperties localProperties = connection.getLocalProperties();

        String connectionType = "Without Config";

        if (localProperties != null && localProperties.getWorkingDirectory() != null) {
            connectionType = "Local Connection";
        }
        else if (sshProperties != null) {
            if (sshProperties.getSshKeyModel() != null) {
                connectionType = "Connection with SSH-key";
            } else {
                connectionType = "Connection with Password";
            }
        }
        AnalyticsTracker.getInstance().sendEvent("History", "Start Connection Clicked", connectionType, 0L);
    }

    /**
     * Removes the history row that a dates entry points to, but only when the dates row exists and
     * the history row has a URI; unknown ids are skipped without notice. The dates row itself is
     * not removed here.
     */
    private void deleteHistoryItem(long itemId) {
        HistoryDatesDBModel datesModel = historyDatesAdapter.getItemByLocalId(itemId);
        if (datesModel != null && findHistoryUri(datesModel.getHistoryId()) != null) {
            historyAdapter.removeItemByLocalId(datesModel.getHistoryId());
        }
    }

    /**
     * Returns null both when the row is missing and when it has no URI.
     */
    private URI findHistoryUri(long id) {
        HistoryDBModel historyModel = historyAdapter.getItemByLocalId(id);
        return historyModel == null ? null : historyModel.getURI();
    }
}
