package com.server.auditor.ssh.client.synchronization.api.adapters;

import android.database.Cursor;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.interfaces.SyncableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the bulk sync items of one table from its rows changed locally (status 1): a row the
 * server does not know yet (id_on_server -1) goes out through the local creator (keyed by
 * "local_id"), any other through the remote creator (keyed by "id").
 */
public class BulkApiAdapter<B, D extends DatabaseModel & SyncableModel> {

    public interface BulkItemCreator<B, D> {
        B createItem(D item);
    }

    /**
     * API views: the table's columns, with each reference holding the referenced row's local id
     * (the bulk items send that row's server id, or a "<set>/<local id>" path while it has none).
     */
    private static final Map<String, String> API_VIEWS = new HashMap<>();

    static {
        API_VIEWS.put("group_t", "group_api");
        API_VIEWS.put("ssh_config", "config_api");
        API_VIEWS.put("identity", "identity_api");
        API_VIEWS.put("telnet_config", "telnet_config_api");
        API_VIEWS.put("port_forwarding", "rule_api");
    }

    protected final DbAdapterAbstract<D> mDbAdapter;
    private final BulkItemCreator<B, D> mLocalCreator;
    private final BulkItemCreator<B, D> mRemoteCreator;

    public BulkApiAdapter(DbAdapterAbstract<D> dbAdapter, BulkItemCreator<B, D> localCreator,
                          BulkItemCreator<B, D> remoteCreator) {
        mDbAdapter = dbAdapter;
        mLocalCreator = localCreator;
        mRemoteCreator = remoteCreator;
    }

    /**
     * How a bulk item refers to the row with this local id: by its server id, or by a
     * "<set>/<local id>" path while it has none (or is gone).
     */
    public static Object reference(DbAdapterAbstract<? extends SyncableModel> dbAdapter, String set, long localId) {
        SyncableModel item = dbAdapter.getItemByLocalId(localId);
        return item == null || item.getIdOnServer() == -1 ? String.format("%s/%s", set, localId) : item.getIdOnServer();
    }

    public List<B> getUpdateModels() {
        List<B> result = new ArrayList<>();
        for (D item : getUpdatedItems()) {
            result.add(item.getIdOnServer() == -1 ? mLocalCreator.createItem(item) : mRemoteCreator.createItem(item));
        }
        return result;
    }

    protected String getApiView() {
        String table = mDbAdapter.getContentUri().getLastPathSegment();
        return API_VIEWS.containsKey(table) ? API_VIEWS.get(table) : table;
    }

    protected List<D> getUpdatedItems() {
        List<D> items = new ArrayList<>();
        Cursor cursor = TermiusApplication.getAppContext().getContentResolver().query(
                mDbAdapter.getViewContentUri(getApiView()), null, "status=?", new String[]{"1"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                items.add(mDbAdapter.createItemFromCursor(cursor));
            }
            cursor.close();
        }
        return items;
    }
}
