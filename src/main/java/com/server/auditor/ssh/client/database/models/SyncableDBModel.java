/*
 * Base for every synced row. It holds the local id and the three sync columns, reads them from a
 * cursor, and writes them into ContentValues that each subclass extends with its own columns. The
 * static readers turn a missing column into null instead of an exception, so subclasses use them
 * for columns that may be absent. A freshly built object has no server id and the changed-locally
 * status.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.interfaces.SyncableModel;

/**
 * The columns every synced table has: _id, id_on_server (-1 when the row never reached the
 * server), status (0 synced, 1 changed locally, 2 deleted locally) and updated_at (server time).
 */
public abstract class SyncableDBModel implements DatabaseModel, SyncableModel {

    protected long mIdInDatabase;
    /**
     * Stays -1 until a server id is set.
     */
    protected long mIdOnServer = -1;
    /**
     * New objects start as changed locally (1).
     */
    protected int mStatus = 1;
    protected String mUpdatedAtTime;

    protected SyncableDBModel() {
    }

    protected SyncableDBModel(long idOnServer, int status, String updatedAtTime) {
        mIdOnServer = idOnServer;
        mStatus = status;
        mUpdatedAtTime = updatedAtTime;
    }

    protected SyncableDBModel(Cursor cursor) {
        // _id is read directly, so the cursor must contain it; the other sync columns may be
        // missing.
        mIdInDatabase = cursor.getLong(cursor.getColumnIndex("_id"));
        Long idOnServer = getLongOrNull(cursor, "id_on_server");
        Integer status = getIntOrNull(cursor, "status");
        mIdOnServer = idOnServer == null ? -1 : idOnServer;
        // A missing or NULL status keeps the default of 1 rather than 0.
        mStatus = status == null ? mStatus : status;
        mUpdatedAtTime = getString(cursor, "updated_at");
    }

    /**
     * The readers below give null for a NULL value and for a column the cursor lacks (rows of
     * older schemas read during an upgrade).
     */
    protected static Long getLongOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static Integer getIntOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    protected static Boolean getBooleanOrNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Any stored value other than 1, such as 0 or 2, reads as false.
        return index == -1 || cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Only a missing column is mapped to null here; a NULL value is left to Cursor.getString.
        return index == -1 ? null : cursor.getString(index);
    }

    /**
     * The sync columns; subclasses add their own.
     */
    @Override
    public ContentValues toContentValues() {
        // _id is never put, so an insert lets the database choose it and an update leaves it as it
        // is.
        ContentValues values = new ContentValues();
        values.put("id_on_server", mIdOnServer);
        values.put("status", mStatus);
        // A null update time is written as NULL, which clears the column on update.
        values.put("updated_at", mUpdatedAtTime);
        return values;
    }

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public void setIdInDatabase(long id) {
        mIdInDatabase = id;
    }

    @Override
    public long getIdOnServer() {
        return mIdOnServer;
    }

    @Override
    public void setIdOnServer(long idOnServer) {
        mIdOnServer = idOnServer;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public String getUpdatedAtTime() {
        return mUpdatedAtTime;
    }

    @Override
    public void setUpdatedAtTime(String updatedAtTime) {
        mUpdatedAtTime = updatedAtTime;
    }
}
