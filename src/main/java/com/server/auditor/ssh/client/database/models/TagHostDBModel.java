/*
 * Maps a tag_host row, which links a tag's local id to a host's local id, with the sync columns
 * coming from the base class.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of tag_host: links one tag to one host.
 */
public class TagHostDBModel extends SyncableDBModel {

    private long mTagId;
    private long mHostId;

    public TagHostDBModel(long tagId, long hostId) {
        mTagId = tagId;
        mHostId = hostId;
    }

    /**
     * The argument order is idOnServer, updatedAtTime, status, which differs from the base
     * constructor's order of idOnServer, status, updatedAtTime.
     */
    public TagHostDBModel(long tagId, long hostId, long idOnServer, String updatedAtTime, int status) {
        super(idOnServer, status, updatedAtTime);
        mTagId = tagId;
        mHostId = hostId;
    }

    public TagHostDBModel(Cursor cursor) {
        super(cursor);
        // Both ids are read directly, so these columns must be in the cursor.
        mTagId = cursor.getLong(cursor.getColumnIndex("tag_id"));
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("tag_id", mTagId);
        values.put("host_id", mHostId);
        return values;
    }

    public long getTagId() {
        return mTagId;
    }

    public long getHostId() {
        return mHostId;
    }
}
