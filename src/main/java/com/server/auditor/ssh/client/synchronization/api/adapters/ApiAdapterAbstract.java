/*
 * Records local adds, edits and deletes of syncable models through an injected database adapter,
 * tagging each item with a status number: 1 after an add or edit, 2 when a delete keeps the row.
 * Call both setters before any item method, because the adapter and the converter are used without
 * null checks. A delete either keeps the row with status 2 or removes it, depending on the item's
 * server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.interfaces.SyncableModel;

public abstract class ApiAdapterAbstract<T extends DatabaseModel & SyncableModel, Api> {

    public interface ConverterToApi<T, Api> {
        Api toApiModel(T model);
    }

    private DbAdapterAbstract<T> mDBAdapter;
    private ConverterToApi<T, Api> mConverter;

    public Long postItem(T item) {
        item.setStatus(1);
        // The id returned by the add is written back into the item, so that later putItem and
        // deleteItem calls can find it by local id.
        Long id = mDBAdapter.add(item);
        item.setIdInDatabase(id);
        return id;
    }

    public int putItem(T item) {
        if (item == null)
            return -1;
        // The local id is narrowed from long to int here, because editByLocalId takes an int.
        int localId = (int) item.getIdInDatabase();
        item.setStatus(1);
        int result = mDBAdapter.editByLocalId(localId, item);
        Api returnedItem = mConverter.toApiModel(item);
        if (returnedItem != null) {
        }
        return result;
    }

    public void deleteItem(T item) {
        if (item == null) return;
        Long idOnServer = item.getIdOnServer();
        int idInDatabase = Long.valueOf(item.getIdInDatabase()).intValue();
        // Fall back to the stored copy when the item carries no server id
        if (idOnServer == null) {
            idOnServer = mDBAdapter.getItemByLocalId(idInDatabase).getIdOnServer();
        }
        // Any server id other than -1 keeps the row with status 2. A server id of -1 removes the
        // row by its local id.
        if (idOnServer != -1) {
            item.setStatus(2);
            mDBAdapter.editByLocalId(idInDatabase, item);
        } else {
            mDBAdapter.removeItemByLocalId(idInDatabase);
        }
    }

    public void setDBAdapter(DbAdapterAbstract<T> dbAdapter) {
        mDBAdapter = dbAdapter;
    }

    public void setToApiConverter(ConverterToApi<T, Api> converter) {
        mConverter = converter;
    }
}
