/*
 * Carries a snippet between the snippet table, ContentValues and a Parcel, with the sync columns
 * coming from the base class. Snippets made locally keep the base defaults (no server id, status
 * 1). The longer constructor takes the sync state as given.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of snippet: a title and the command text it runs.
 */
public class SnippetDBModel extends SyncableDBModel implements Parcelable {

    private String mTitle;
    private String mExpression;

    public SnippetDBModel(String title, String expression) {
        mTitle = title;
        mExpression = expression;
    }

    /**
     * For rows built with a known server id, status and update time; the local id is set
     * separately.
     */
    public SnippetDBModel(String title, String expression, long idOnServer, int status, String updatedAtTime) {
        super(idOnServer, status, updatedAtTime);
        mTitle = title;
        mExpression = expression;
    }

    public SnippetDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mExpression = getString(cursor, "expression");
    }

    protected SnippetDBModel(Parcel in) {
        // Reads title, expression, idOnServer, status and updatedAt in argument order, then the
        // local id, matching writeToParcel exactly.
        this(in.readString(), in.readString(), in.readLong(), in.readInt(), in.readString());
        mIdInDatabase = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mExpression);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
        // The local id is written last because the Parcel constructor can only set it after the
        // delegating call.
        dest.writeLong(mIdInDatabase);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SnippetDBModel> CREATOR = new Creator<SnippetDBModel>() {
        @Override
        public SnippetDBModel createFromParcel(Parcel in) {
            return new SnippetDBModel(in);
        }

        @Override
        public SnippetDBModel[] newArray(int size) {
            return new SnippetDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("expression", mExpression);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }
}
