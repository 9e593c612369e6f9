/*
 * Base for remote connection configs, covering the columns that ssh and telnet configs share on
 * top of the sync columns. Each subclass passes the name of its own identity column. That name is
 * used both to read the cursor and as the ContentValues key, so reads and writes always use the
 * same column. loadIdentity resolves the stored identity id through the adapter registry into an
 * Identity.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SyncableDBModel;
import com.server.auditor.ssh.client.models.Identity;

/**
 * What the ssh_config and telnet_config rows share: port, terminal look, the identity (kept in
 * the column named by the subclass) and cursor blinking.
 */
public abstract class RemoteConfigDBModel extends SyncableDBModel {

    /**
     * Set once by the subclass; the ssh config, for example, passes ssh_identity_id.
     */
    private final String mIdentityColumn;

    protected Integer mPort;
    protected Integer mFontSize;
    protected String mColorScheme;
    protected String mCharset;
    protected Long mIdentityId;
    /**
     * Boolean rather than boolean, so an unset value stays null in memory and NULL in the row.
     */
    protected Boolean mIsCursorBlink;

    protected RemoteConfigDBModel(String identityColumn) {
        mIdentityColumn = identityColumn;
    }

    /**
     * Every column is read through the null-tolerant helpers, so an absent or NULL value leaves
     * the field null.
     */
    protected RemoteConfigDBModel(String identityColumn, Cursor cursor) {
        super(cursor);
        mIdentityColumn = identityColumn;
        mPort = getIntOrNull(cursor, "port");
        mFontSize = getIntOrNull(cursor, "font_size");
        mColorScheme = getString(cursor, "color_schema");
        mCharset = getString(cursor, "charset");
        mIdentityId = getLongOrNull(cursor, identityColumn);
        mIsCursorBlink = getBooleanOrNull(cursor, "is_cursor_blink");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("port", mPort);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        // Stored under the subclass's column name, so one base class serves tables whose identity
        // columns differ.
        values.put(mIdentityColumn, mIdentityId);
        values.put("is_cursor_blink", mIsCursorBlink);
        return values;
    }

    protected Identity loadIdentity() {
        // Returns null when no identity id is set or when the lookup returns nothing. Otherwise
        // the row is converted, which also fetches its ssh key.
        IdentityDBModel identity = mIdentityId == null ? null
                : AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(mIdentityId);
        return identity == null ? null : identity.convertToIdentity();
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public void setIdentityId(Long identityId) {
        mIdentityId = identityId;
    }

    /**
     * True whenever an id is set, even if no identity row with that id exists.
     */
    public boolean hasIdentity() {
        return mIdentityId != null;
    }

    public Boolean isIsCursorBlink() {
        return mIsCursorBlink;
    }

    public void setIsCursorBlink(Boolean isCursorBlink) {
        mIsCursorBlink = isCursorBlink;
    }
}
