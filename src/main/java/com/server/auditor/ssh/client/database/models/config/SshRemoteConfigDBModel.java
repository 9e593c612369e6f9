/*
 * Maps an ssh_config row. The base class covers the shared columns, and this class adds the
 * ssh-only settings and fixes the identity column to ssh_identity_id. convertToSshConfig builds
 * SshProperties by fetching the start-up snippet and the identity through the adapter registry.
 * Only port, colour scheme, font size, charset, identity, local id and snippet go into
 * SshProperties; the other ssh settings stay on this model behind their own getters.
 */
package com.server.auditor.ssh.client.database.models.config;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * A row of ssh_config: the shared config columns plus the start-up snippet, host key checking,
 * key use, port forwarding, timeout and keep-alive.
 */
public class SshRemoteConfigDBModel extends RemoteConfigDBModel {

    private static final String IDENTITY_COLUMN = "ssh_identity_id";

    /**
     * Local _id of a snippet row, or null.
     */
    private Long mStartupSnippetId;
    private Boolean mStrictCheckHostKey;
    private Boolean mUseSshKey;
    private Boolean mIsPortForwarding;
    private Integer mTimeout;
    private Integer mKeepAlivePackages;

    /**
     * All settings start null, meaning not set.
     */
    public SshRemoteConfigDBModel() {
        super(IDENTITY_COLUMN);
    }

    /**
     * Every argument may be null, and a null keeps that setting unset in the row.
     */
    public SshRemoteConfigDBModel(Integer fontSize, Integer port, Boolean strictCheckHostKey, Boolean useSshKey,
                                  Boolean isPortForwarding, Boolean isCursorBlink, Integer timeout,
                                  Integer keepAlivePackages, String colorScheme, String charset, Long identityId,
                                  Long startupSnippetId) {
        super(IDENTITY_COLUMN);
        mFontSize = fontSize;
        mPort = port;
        mStrictCheckHostKey = strictCheckHostKey;
        mUseSshKey = useSshKey;
        mIsPortForwarding = isPortForwarding;
        mIsCursorBlink = isCursorBlink;
        mTimeout = timeout;
        mKeepAlivePackages = keepAlivePackages;
        mColorScheme = colorScheme;
        mCharset = charset;
        mIdentityId = identityId;
        mStartupSnippetId = startupSnippetId;
    }

    public SshRemoteConfigDBModel(Cursor cursor) {
        super(IDENTITY_COLUMN, cursor);
        // As in the base class, each column may be absent or NULL and then reads as null.
        mStartupSnippetId = getLongOrNull(cursor, "start_up_snippet_id");
        mStrictCheckHostKey = getBooleanOrNull(cursor, "strict_check_host_key");
        mUseSshKey = getBooleanOrNull(cursor, "use_ssh_key");
        // The field is named for port forwarding, but its column is is_forward_port.
        mIsPortForwarding = getBooleanOrNull(cursor, "is_forward_port");
        mTimeout = getIntOrNull(cursor, "timeout");
        mKeepAlivePackages = getIntOrNull(cursor, "keep_alive_packages");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("strict_check_host_key", mStrictCheckHostKey);
        values.put("use_ssh_key", mUseSshKey);
        values.put("is_forward_port", mIsPortForwarding);
        values.put("timeout", mTimeout);
        values.put("keep_alive_packages", mKeepAlivePackages);
        return values;
    }

    public SshProperties convertToSshConfig() {
        // No id means no lookup; an id whose lookup returns null also gives no snippet.
        SnippetDBModel snippet = mStartupSnippetId == null ? null
                : AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByLocalId(mStartupSnippetId);
        // The arguments go in the order port, colour scheme, font size, charset, identity, local
        // id, snippet, which differs from the field order. loadIdentity runs a second lookup on
        // every call.
        return new SshProperties(mPort, mColorScheme, mFontSize, mCharset, loadIdentity(), mIdInDatabase,
                snippet == null ? null : new SnippetItem(snippet));
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public void setStartupSnippetId(Long startupSnippetId) {
        mStartupSnippetId = startupSnippetId;
    }

    public Boolean isStrictCheckHostKey() {
        return mStrictCheckHostKey;
    }

    public void setStrictCheckHostKey(Boolean strictCheckHostKey) {
        mStrictCheckHostKey = strictCheckHostKey;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public void setUseSshKey(Boolean useSshKey) {
        mUseSshKey = useSshKey;
    }

    public Boolean isIsPortForwarding() {
        return mIsPortForwarding;
    }

    public void setIsPortForwarding(Boolean isPortForwarding) {
        mIsPortForwarding = isPortForwarding;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public void setTimeout(Integer timeout) {
        mTimeout = timeout;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public void setKeepAlivePackages(Integer keepAlivePackages) {
        mKeepAlivePackages = keepAlivePackages;
    }
}
