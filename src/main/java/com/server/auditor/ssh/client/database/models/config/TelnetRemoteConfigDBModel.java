/*
 * Maps a telnet_config row to and from its model and turns it into the TelnetProperties the rest
 * of the app uses. Every constructor gives the superclass the column name that links this table to
 * an identity, so the shared loading code reads the right column. The fields themselves are
 * inherited from RemoteConfigDBModel.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.database.Cursor;

import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of telnet_config.
 */
public class TelnetRemoteConfigDBModel extends RemoteConfigDBModel {

    /**
     * Column name passed up to RemoteConfigDBModel, which uses it for this table's identity
     * reference.
     */
    private static final String IDENTITY_COLUMN = "telnet_identity_id";

    public TelnetRemoteConfigDBModel() {
        super(IDENTITY_COLUMN);
    }

    /**
     * Builds an unsaved row from editor values; every argument is a boxed type, so null can be
     * passed for any of them.
     */
    public TelnetRemoteConfigDBModel(Integer fontSize, Integer port, Boolean isCursorBlink, Long identityId,
                                     String colorScheme, String charset) {
        super(IDENTITY_COLUMN);
        mFontSize = fontSize;
        mPort = port;
        mIsCursorBlink = isCursorBlink;
        mIdentityId = identityId;
        mColorScheme = colorScheme;
        mCharset = charset;
    }

    /**
     * The superclass reads all values from the cursor.
     */
    public TelnetRemoteConfigDBModel(Cursor cursor) {
        super(IDENTITY_COLUMN, cursor);
    }

    /**
     * Copies the row id, color scheme, font size, charset and port into TelnetProperties and
     * attaches the identity returned by the superclass's loadIdentity.
     */
    public TelnetProperties convertToTelnetConfig() {
        return new TelnetProperties(mIdInDatabase, mColorScheme, mFontSize, mCharset, mPort, loadIdentity());
    }
}
