/*
 * Holds one timestamped connection attempt that belongs to a history entry, together with its
 * status, optional host id, host OS name and error message, and maps it to and from SQLite
 * columns. A new attempt made with the three-argument constructor is stamped with the current time
 * and the connecting status. The six-argument form replaces the time, status and error with the
 * given values, and the cursor constructor goes through it.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.util.TimeUtils;

import java.util.Date;

public class HistoryDatesDBModel implements DatabaseModel {

    private long mId;

    private long mHistoryId;

    private Long mHostId;

    private String mHostOsName;

    private String mCreatedAt;

    /**
     * Stored as a ConnectState ordinal, so reordering that enum's constants would change the
     * meaning of saved rows.
     */
    private int mStatus = 0;

    private String mErrorMessage = null;

    public HistoryDatesDBModel(long historyId, Long hostId, String hostOSName, String createdAt,
                               int status, String errorMessage) {
        this(historyId, hostId, hostOSName);
        mStatus = status;
        mErrorMessage = errorMessage;
        // A null createdAt overwrites the current time set by the delegated constructor, and
        // toContentValues then leaves the column out.
        mCreatedAt = createdAt;
    }

    public HistoryDatesDBModel(long historyId, Long hostId, String hostOSName) {
        mCreatedAt = TimeUtils.formatDateTime(new Date());
        mHistoryId = historyId;
        mHostId = hostId;
        mHostOsName = hostOSName;
        mStatus = ConnectState.connecting.ordinal();
    }

    public HistoryDatesDBModel(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("history_id")),
                null,
                cursor.getString(cursor.getColumnIndex("host_os")),
                cursor.getString(cursor.getColumnIndex("created_at")),
                cursor.getInt(cursor.getColumnIndex("connection_status")),
                cursor.getString(cursor.getColumnIndex("error_message")));
        // host_id is read only when it is not NULL, so otherwise it stays a null Long.
        if (!cursor.isNull(cursor.getColumnIndex("host_id")))
            mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public void setHostOsName(String hostOsName) {
        mHostOsName = hostOsName;
    }

    public long getId() {
        return mId;
    }

    public long getHistoryId() {
        return mHistoryId;
    }

    public Long getHostId() {
        return mHostId;
    }

    public String getHostOsName() {
        return mHostOsName;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("history_id", mHistoryId);
        values.put("host_id", mHostId);
        values.put("host_os", mHostOsName);
        values.put("connection_status", mStatus);
        values.put("error_message", mErrorMessage);
        // A null or empty timestamp is not put into the values, so no created_at value is written
        // for it.
        if (!TextUtils.isEmpty(mCreatedAt)) {
            values.put("created_at", mCreatedAt);
        }
        return values;
    }
}
