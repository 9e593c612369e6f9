package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of snippet: a title and the command text it runs.
 */
public class SnippetDBModel extends SyncableDBModel {

    private String mTitle;
    private String mExpression;

    public SnippetDBModel(String title, String expression) {
        mTitle = title;
        mExpression = expression;
    }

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
