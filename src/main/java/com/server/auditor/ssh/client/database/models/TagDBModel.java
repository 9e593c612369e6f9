/*
 * Maps a tags row and orders and compares tags by title, so they can be sorted and kept in hashed
 * collections.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * A row of tags. Tags are told apart by title; the selected flag is the editor's, never stored.
 */
public class TagDBModel extends SyncableDBModel implements Comparable<TagDBModel> {

    private String mTitle;
    /**
     * Not read by the cursor constructor or written by toContentValues.
     */
    private boolean mSelected;

    public TagDBModel(String title) {
        mTitle = title;
    }

    public TagDBModel(String title, String updatedAtTime, long idOnServer, int status) {
        super(idOnServer, status, updatedAtTime);
        mTitle = title;
    }

    public TagDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    @Override
    public int compareTo(@NonNull TagDBModel other) {
        // String.valueOf turns a null title into the text null, so it sorts among titles beginning
        // with n instead of throwing.
        return String.valueOf(mTitle).compareToIgnoreCase(String.valueOf(other.mTitle));
    }

    @Override
    public boolean equals(Object o) {
        // Case-sensitive, unlike compareTo: Prod and prod compare as 0 there but are not equal
        // here.
        return o instanceof TagDBModel && TextUtils.equals(mTitle, ((TagDBModel) o).mTitle);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal titles give equal hashes, and a null title hashes to 0.
        return mTitle == null ? 0 : mTitle.hashCode();
    }
}
