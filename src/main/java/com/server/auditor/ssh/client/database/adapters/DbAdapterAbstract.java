/*
 * Gives every table adapter one shared set of content-provider operations. Subclasses name the
 * table and build models from cursor rows, and each query, insert, update and delete here goes
 * through the ContentResolver against the URI built from that table name. Rows are addressed
 * either by local row id, appended to the table URI, or by id_on_server through a selection. Sync
 * state lives in the status column: list and deleted-id queries skip or pick status 2, and the
 * status setters move rows between states. Every cursor opened here is closed before the method
 * returns, and a null cursor yields an empty list, zero or null.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.server.auditor.ssh.client.database.DatabaseContentProvider;
import com.server.auditor.ssh.client.interfaces.DatabaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes one table through the app's content provider. Rows of synced tables carry
 * id_on_server (-1 when never synced) and status (0 synced, 1 changed locally, 2 deleted locally).
 */
public abstract class DbAdapterAbstract<T extends DatabaseModel> {

    /**
     * Shared with subclasses, which run their own queries through it.
     */
    protected final ContentResolver mContentResolver;

    public DbAdapterAbstract(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    protected abstract String getTable();

    public abstract T createItemFromCursor(Cursor cursor);

    /**
     * Used for single-row lookups by id; getItemList builds its rows with createItemFromCursor
     * instead.
     */
    public abstract T createItemFromCursorWithExternalReferences(Cursor cursor);

    public Uri getContentUri() {
        return getViewContentUri(getTable());
    }

    public Uri getViewContentUri(String view) {
        return DatabaseContentProvider.getUri(view);
    }

    public List<T> getItemList(String selection) {
        return getItemList(selection, null);
    }

    public List<T> getItemList(String selection, String[] selectionArgs) {
        List<T> itemList = new ArrayList<>();
        // A null projection asks for every column, which the models' cursor constructors read by
        // name.
        Cursor cursor = mContentResolver.query(getContentUri(), null, selection, selectionArgs, getSortOrder());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                itemList.add(createItemFromCursor(cursor));
            }
            cursor.close();
        }
        return itemList;
    }

    /**
     * The order of getItemList; null leaves it to the database.
     */
    protected String getSortOrder() {
        return null;
    }

    public List<T> getItemListWhichNotDeleted() {
        // Status is bound as the text "2", so rows changed locally (status 1) are still listed.
        return getItemList("status!=?", new String[]{"2"});
    }

    public int getItemCount(String selection) {
        int count = 0;
        // The projection is the SQL aggregate, so the cursor has one row whose first column is the
        // count; no selection arguments are passed, so any values must be written into the
        // selection itself.
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"count(*)"}, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public T getItemByLocalId(long id) {
        // The id is appended to the table URI, so the row is chosen by the URI and no selection is
        // needed.
        return getSingleItem(ContentUris.withAppendedId(getContentUri(), id), null, null);
    }

    public T getItemByRemoteId(long remoteId) {
        return getSingleItem(getContentUri(), "id_on_server=?", new String[]{String.valueOf(remoteId)});
    }

    private T getSingleItem(Uri uri, String selection, String[] selectionArgs) {
        T item = null;
        Cursor cursor = mContentResolver.query(uri, null, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; if several rows share an id_on_server, the rest are
                // ignored.
                item = createItemFromCursorWithExternalReferences(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public Long add(T item) {
        Uri uri = mContentResolver.insert(getContentUri(), item.toContentValues());
        // A null URI from the insert becomes -1; otherwise the new row id is parsed from the end
        // of the returned URI.
        return uri == null ? -1L : ContentUris.parseId(uri);
    }

    public int editByLocalId(long id, ContentValues values) {
        return mContentResolver.update(ContentUris.withAppendedId(getContentUri(), id), values, null, null);
    }

    public int editByLocalId(int id, T item) {
        return editByLocalId((long) id, item.toContentValues());
    }

    /**
     * Updates the row that has this server id; when no row has it yet, the item is added.
     */
    public int editByRemoteId(long remoteId, T item) {
        int count = mContentResolver.update(getContentUri(), item.toContentValues(), "id_on_server=?",
                new String[]{String.valueOf(remoteId)});
        // Zero updated rows means no row has this server id yet, so the item is inserted and 1 is
        // returned whatever add returns.
        if (count == 0) {
            add(item);
            count = 1;
        }
        return count;
    }

    public int remove(String selection) {
        return mContentResolver.delete(getContentUri(), selection, null);
    }

    public int removeItemByLocalId(long id) {
        return mContentResolver.delete(ContentUris.withAppendedId(getContentUri(), id), null, null);
    }

    public int removeItemByRemoteId(long remoteId) {
        return mContentResolver.delete(getContentUri(), "id_on_server=?", new String[]{String.valueOf(remoteId)});
    }

    /**
     * Server ids of the rows deleted locally (status 2), which the next sync reports as deleted.
     */
    public List<Long> getDeletedRemoteId() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"id_on_server"},
                "status=? AND id_on_server!=?", new String[]{"2", "-1"}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return ids;
    }

    public int setStatus(String selection, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return mContentResolver.update(getContentUri(), values, selection, null);
    }

    public int setStatusByLocalId(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return editByLocalId(id, values);
    }

    /**
     * Marks every row not deleted as changed locally, so the next sync sends the whole table again.
     */
    public int markTableAsUpdateFailed() {
        ContentValues values = new ContentValues();
        values.put("status", 1);
        // Rows with status 2 keep it, so rows deleted locally are not turned back into changes.
        return mContentResolver.update(getContentUri(), values, "status!=?", new String[]{"2"});
    }
}
