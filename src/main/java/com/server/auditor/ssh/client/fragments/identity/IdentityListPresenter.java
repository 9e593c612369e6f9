/*
 * Turns list actions into identity loads and deletes, and leaves what to do with a loaded identity
 * to subclasses through onIdentityLoaded. Selecting a connection and editing both read the
 * application model for the given local id from the database adapter. Connect, edit-connection and
 * replicate are ignored.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;

public abstract class IdentityListPresenter implements ConnectionActionListener {

    private IdentityListCallback callback;
    private IdentityApiAdapter apiAdapter;
    private IdentityDBAdapter dbAdapter;

    public IdentityListPresenter(IdentityListCallback callback, IdentityApiAdapter apiAdapter, IdentityDBAdapter dbAdapter) {
        this.callback = callback;
        this.apiAdapter = apiAdapter;
        this.dbAdapter = dbAdapter;
    }

    @Override
    public void onConnectionSelected(Connection connection, long localId) {
        onIdentityLoaded(localId, dbAdapter.getApplicationModel(localId));
    }

    @Override
    public void onConnect(Connection connection) {
        //do nothing
    }

    @Override
    public void editConnection(Connection connection) {
        //do nothing
    }

    @Override
    public void onReplicate(Connection connection) {
        //do nothing
    }

    @Override
    public void onEdit(long id) {
        Identity identityModel = dbAdapter.getApplicationModel(id);
        onIdentityLoaded(id, identityModel);
    }

    public abstract void onIdentityLoaded(long id, Identity identity);

    /**
     * Entries of -1 are placeholders for non-identity rows and are skipped, and each real id is
     * deleted through the API adapter. After that the callback fires once and a full sync starts,
     * even when nothing was deleted. For example, [7, -1] deletes only identity 7.
     */
    @Override
    public void onDelete(long[] itemIds) {
        for (long id : itemIds) {
            if (id != -1) {
                IdentityDBModel itemByLocalId = dbAdapter.getItemByLocalId(id);
                apiAdapter.deleteItem(itemByLocalId);
            }
        }
        callback.onIdentitiesChanged();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    public interface IdentityListCallback {
        void onIdentitiesChanged();
    }
}
