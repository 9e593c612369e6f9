/*
 * Writes a username, password or key passphrase entered for a connection back to the record that
 * connection came from. saveUsername and savePassword both go through updateCredentials, passing
 * null for the field they leave alone, and null there means "keep the stored value". A saved Host
 * gets its SSH identity edited and stored again through HostManager with the sync helper. A
 * history entry (UsedHost) has its row in the history table edited directly. savePassphrase writes
 * to the SSH key record attached to the connection's SSH properties.
 */
package com.server.auditor.ssh.client.session;

import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

class CredentialSaver {
    public static void saveUsername(Connection connection, String username) {
        updateCredentials(connection, username, null);
    }

    public static void savePassword(Connection connection, String password) {
        updateCredentials(connection, null, password);
    }

    /**
     * Only Host and UsedHost connections are handled; for any other Connection type nothing is
     * read or written.
     */
    private static void updateCredentials(Connection connection, @Nullable String username, @Nullable String password) {
        if (connection instanceof com.server.auditor.ssh.client.models.Host) {
            HostsDBAdapter adapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            Long localId = connection.getLocalId();
            com.server.auditor.ssh.client.models.Host host = adapter.getApplicationModel(localId);
            SshProperties sshProperties = host.getRemoteSshProperties();
            // This fresh identity is kept only when the host has no identity yet, and then the
            // null argument goes into it unchanged; for example, savePassword on such a host
            // stores an identity whose username is null.
            Identity identity = new Identity(username, password, null, false);

            // An existing identity is edited in place, so only the non-null argument replaces its
            // field and the other keeps its old value.
            if (sshProperties.getIdentity() != null) {
                identity = sshProperties.getIdentity();
                if (username != null) {
                    identity.setUsername(username);
                }
                if (password != null) {
                    identity.setPassword(password);
                }
            }
            sshProperties.setIdentity(identity);
            // The edited properties are put back on the host as its ssh properties before the host
            // is saved, so the update includes the new identity.
            host.applyProperties(ConnectionType.ssh, sshProperties);
            HostManager hostManager = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper());
            try {
                hostManager.updateHost(localId, host);
            } catch (HostNotFoundException e) {
                // If the host cannot be found, the stack trace is printed and the change is not
                // stored; the caller is not told.
                e.printStackTrace();
            }
        } else if (connection instanceof UsedHost) {
            HistoryDBAdapter adapter = AdapterRegistry.getInstance().getHistoryDBAdapter();
            // History rows are keyed by getHistoryId, not by the connection's getLocalId as in the
            // Host branch.
            Long localId = ((UsedHost) connection).getHistoryId();
            HistoryDBModel model = adapter.getItemByLocalId(localId);
            if (username != null) {
                model.setUsername(username);
            }

            if (password != null) {
                model.setPassword(password);
            }
            // The whole model is written back as content values under the same id, so unchanged
            // fields are rewritten with their current values.
            adapter.editByLocalId(localId, model.toContentValues());
        }
    }

    public static void savePassphrase(Connection connection, String passPhrase) {
        SshKeyDBAdapter adapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
        // The key model is taken from the connection's SSH properties rather than reloaded from
        // the database, and is written back under its getIdInDatabase id.
        SshKeyDBModel model = connection.getSshProperties().getSshKeyModel();
        model.setPassphrase(passPhrase);
        model.setStatus(1);
        adapter.editByLocalId(model.getIdInDatabase(), model.toContentValues());
    }
}
