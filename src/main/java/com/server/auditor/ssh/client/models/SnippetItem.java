/*
 * Holds a snippet's title, command text, id and enabled flag. It can be built from a database
 * model, another item or a parcel, and it writes back to a parcel in the same field order. When
 * the title is empty, the display title falls back to the first line of the command text.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * Class holds data about a snippet.
 */
public class SnippetItem implements Parcelable {

    private String title;
    private String expression;
    private long id;

    private boolean enabled;

    /**
     * Every public constructor chains here, so enabled starts true unless a value is passed; the
     * database-model constructor always yields an enabled item.
     */
    private SnippetItem(String expression, long id) {
        this.expression = expression;
        this.id = id;
        this.title = null;
        enabled = true;
    }

    public SnippetItem(String title, String expression, long id) {
        this(expression, id);
        this.title = title;
    }

    public SnippetItem(String title, String expression, long id, boolean enabled) {
        this(expression, id);
        this.title = title;
        this.enabled = enabled;
    }

    public SnippetItem(SnippetItem other) {
        this(other.title, other.expression, other.id, other.enabled);
    }

    public SnippetItem(@NonNull SnippetDBModel dbModel) {
        this(dbModel.getTitle(), dbModel.getExpression(), dbModel.getIdInDatabase());
    }

    public SnippetItem(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow the write order: title,
        // expression, id, then enabled stored as 1 or 0.
        this(in.readString(),
             in.readString(),
             in.readLong(),
             in.readInt() != 0);
    }

    public static final Creator<SnippetItem> CREATOR = new Creator<SnippetItem>() {
        @Override
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in);
        }

        @Override
        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(expression);
        dest.writeLong(id);
        dest.writeInt(enabled ? 1 : 0);
    }

    /**
     * If the title is empty, the first line of the expression is used as the title.
     */
    public String getDisplayTitle() {
        // Only an exact empty string triggers the fallback; a null title is returned as is. For
        // example, an expression of "ls -la", then a newline, then "cd /tmp" gives "ls -la". An
        // expression of only newlines splits to an empty array, so the empty title is returned.
        if ("".equals(title)) {
            String lines[] = expression.split("\n");
            return lines.length > 0 ? lines[0] : title;
        }
        return title;
    }

    public String getExpression() {
        return expression;
    }

    public long getId() {
        return id;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return getDisplayTitle();
    }
}
