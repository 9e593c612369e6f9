/*
 * Maps the local_config table, which is outside sync: it has its own _id and no sync columns.
 * Shell arguments arrive as an array and are stored as one space-joined string. The cursor
 * constructor reads that string back as stored, without splitting it. Font size and start-up
 * snippet id are nullable and kept as null rather than 0.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.interfaces.DatabaseModel;

/**
 * A row of local_config: terminal look, start-up snippet, and the shell with its arguments
 * (stored joined by spaces). Local configs are not synced.
 */
public class LocalConfigDBModel implements DatabaseModel {

    private long mId;
    private Integer mFontSize;
    private String mColorScheme;
    private String mCharset;
    private Long mStartupSnippetId;
    private String mLocalShellPath;
    /**
     * The arguments joined with single spaces, or null.
     */
    private String mLocalShellArgc;

    public LocalConfigDBModel(Integer fontSize, String colorScheme, String charset, Long startupSnippetId,
                              String localShellPath, String[] localShellArgc) {
        mFontSize = fontSize;
        mColorScheme = colorScheme;
        mCharset = charset;
        mStartupSnippetId = startupSnippetId;
        mLocalShellPath = localShellPath;
        // Goes through the setter so the array is joined the same way as in later updates.
        setLocalShellArgc(localShellArgc);
    }

    public LocalConfigDBModel(Cursor cursor) {
        // Every column is read by index without a presence check, so the cursor must hold all of
        // them.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        int fontSize = cursor.getColumnIndex("font_size");
        int snippetId = cursor.getColumnIndex("start_up_snippet_id");
        // isNull keeps an unset font size as null instead of 0; the snippet id below is handled
        // the same way.
        mFontSize = cursor.isNull(fontSize) ? null : cursor.getInt(fontSize);
        mColorScheme = cursor.getString(cursor.getColumnIndex("color_schema"));
        mCharset = cursor.getString(cursor.getColumnIndex("charset"));
        mStartupSnippetId = cursor.isNull(snippetId) ? null : cursor.getLong(snippetId);
        mLocalShellPath = cursor.getString(cursor.getColumnIndex("local_shell_path"));
        mLocalShellArgc = cursor.getString(cursor.getColumnIndex("local_shell_argc"));
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so inserts get a new id and updates keep the old one.
        ContentValues values = new ContentValues();
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("local_shell_path", mLocalShellPath);
        values.put("local_shell_argc", mLocalShellArgc);
        return values;
    }

    public long getId() {
        return mId;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }

    public void setLocalShellPath(String localShellPath) {
        mLocalShellPath = localShellPath;
    }

    public void setLocalShellArgc(String[] localShellArgc) {
        // For example, {"-l", "-i"} becomes -l -i. An argument that contains a space is stored the
        // same as two arguments, and an empty array gives an empty string.
        mLocalShellArgc = localShellArgc == null ? null : TextUtils.join(" ", localShellArgc);
    }
}
