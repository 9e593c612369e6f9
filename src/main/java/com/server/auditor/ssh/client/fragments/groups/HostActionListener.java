/*
 * Handles host actions from the list. Edit loads the Host model and passes it to the abstract
 * onHostLoaded. Selecting or connecting a host starts a session through SshConnector and reports a
 * null group to GroupSelectionListener. Delete removes hosts through HostManager and then starts a
 * full sync, and replicate passes the connection to ConnectionCommands.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.interfaces.ConnectionCommands;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.analytics.events.HostEvents;
import com.server.auditor.ssh.client.hostops.HostManager;

public abstract class HostActionListener implements ConnectionActionListener {
    private final GroupSelectionListener groupSelectionListener;
    private final BaseListFragment listFragment;
    private final ConnectionCommands connectionCommands;
    private final HostManager hostManager;
    private Context context;
    private HostsDBAdapter hostsDBAdapter;

    public HostActionListener(Context context, GroupSelectionListener groupSelectionListener,
                              HostManager hostManager,
                              ConnectionCommands connectionCommands,
                              HostsDBAdapter hostsDBAdapter,
                              BaseListFragment listFragment) {
        this.context = context;
        this.groupSelectionListener = groupSelectionListener;
        this.hostManager = hostManager;
        this.connectionCommands = connectionCommands;
        this.hostsDBAdapter = hostsDBAdapter;
        this.listFragment = listFragment;
    }

    public abstract void onHostLoaded(long id, Host host);

    @Override
    public void onEdit(long id) {
        // Loads the model by id and passes it on together with that id.
        final Host applicationModel = hostsDBAdapter.getApplicationModel(id);
        onHostLoaded(id, applicationModel);
    }

    @Override
    public void onConnectionSelected(Connection c, long estimatedId) {
        // A null connection means a group was picked, so estimatedId is passed on as the group id.
        // Otherwise the session is reconnected, a null group is reported, and estimatedId is
        // logged as the first opened host.
        if (c == null) {
            groupSelectionListener.onGroupSelected(estimatedId);
        } else {
            SshConnector.reconnect(context, c);
            groupSelectionListener.onGroupSelected(null);
            HostEvents.trackSessionStarted(listFragment);
            HostEvents.trackFirstHostOpened(estimatedId);
        }
    }

    @Override
    public void editConnection(Connection connection) {
    }

    @Override
    public void onConnect(Connection connection) {
        SshConnector.connectSilently(context, connection);
        groupSelectionListener.onGroupSelected(null);
    }

    @Override
    public void onDelete(long[] ids) {
        // The -1 placeholders left by group slots in mixed deletes are skipped, and ids are cast
        // to int. The null group report and the full sync run even when every id was -1.
        for (long id : ids) {
            if (id != -1) {
                hostManager.deleteHost((int) id);
            }
        }
        groupSelectionListener.onGroupSelected(null);
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();

    }

    @Override
    public void onReplicate(Connection connection) {
        connectionCommands.replicate(connection);
    }


    /**
     * Receives a group id to show, or null after a session is started or hosts are deleted.
     */
    public interface GroupSelectionListener {
        void onGroupSelected(Long id);
    }
}
