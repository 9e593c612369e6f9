/*
 * Maps ssh_key rows to SshKeyDBModel, builds the key manager list with the hosts that use each
 * key, looks keys up by label, and resets sync state when the stored keys move to another account.
 * The host side comes from a hosts adapter set after construction; without it every key is listed
 * with no hosts.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ssh_key. With a hosts adapter set, the key list also names the hosts that use each
 * key.
 */
public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    /**
     * Null until setHostAdapter is called; only getStorageKeysItemListView reads it.
     */
    private HostsDBAdapter mHostsDBAdapter;

    public SshKeyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "ssh_key";
    }

    @Override
    public SshKeyDBModel createItemFromCursor(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    @Override
    public SshKeyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    public void setHostAdapter(HostsDBAdapter hostsDBAdapter) {
        mHostsDBAdapter = hostsDBAdapter;
    }

    /**
     * The keys not deleted, each with its local id as sort index and the hosts whose SSH identity
     * uses it.
     */
    public List<KeyGroupModel> getStorageKeysItemListView() {
        // Hosts are loaded once and scanned again for each key, so the work grows with keys times
        // hosts.
        List<Host> hosts = mHostsDBAdapter == null ? new ArrayList<Host>() : mHostsDBAdapter.getItemsForBaseAdapter();
        List<KeyGroupModel> keys = new ArrayList<>();
        for (SshKeyDBModel key : getItemListWhichNotDeleted()) {
            List<Connection> connections = new ArrayList<>();
            for (Host host : hosts) {
                SshKeyDBModel hostKey = host.getSshProperties() == null ? null : host.getSshProperties().getSshKeyModel();
                // Keys are matched by local row id, not by object identity or label.
                if (hostKey != null && hostKey.getIdInDatabase() == key.getIdInDatabase()) {
                    connections.add(host);
                }
            }
            // The local row id is narrowed to int to serve as the sort index.
            keys.add(new KeyGroupModel((int) key.getIdInDatabase(), key.getLabel(), key.getPublicKey(),
                    key.getPrivateKey(), connections));
        }
        return keys;
    }

    /**
     * The key not deleted with this label, or null.
     */
    public SshKeyDBModel getStorageKeysByLabel(String label) {
        // The label is matched against the title column; when several rows match, the first one
        // returned is used.
        List<SshKeyDBModel> keys = getItemList("title=? AND status!=?", new String[]{String.valueOf(label), "2"});
        return keys.isEmpty() ? null : keys.get(0);
    }

    public boolean isSshKeyExists(String label) {
        return getStorageKeysByLabel(label) != null;
    }

    /**
     * After a login to another account: keys deleted here are dropped, the others become new
     * keys to be sent to the account at the next sync.
     */
    public void resetPreviousStorageKeys() {
        // Deleting status 2 rows first matters: the update below has no selection, so otherwise it
        // would set them to status 1 and they would come back as new keys.
        mContentResolver.delete(getContentUri(), "status=?", new String[]{"2"});
        ContentValues values = new ContentValues();
        values.put("id_on_server", -1);
        // With id_on_server -1 and status 1, every kept key looks never synced and changed, so
        // getDeletedRemoteId reports none of them.
        values.put("status", 1);
        mContentResolver.update(getContentUri(), values, null, null);
    }
}
