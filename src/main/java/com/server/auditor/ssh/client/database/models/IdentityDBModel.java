/*
 * Maps one identity row between the database and memory. The cursor constructor decrypts the
 * stored password, toContentValues encrypts it again, and the base class adds the sync columns
 * both ways. convertToIdentity turns the row into the Identity the rest of the app uses, fetching
 * the linked key through the adapter registry. One Cryptor instance is shared by every row of this
 * type.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.models.Identity;

/**
 * A row of identity: a title, username, password (kept encrypted in the database), an optional
 * key and whether it is a named identity shown in the identities list (visible) or one that
 * belongs to a single config.
 */
public class IdentityDBModel extends SyncableDBModel {

    /**
     * Static, so every row uses the same encryptor for the read in the cursor constructor and the
     * write in toContentValues.
     */
    private static final Cryptor sCryptor = new ContextEncryptor();

    private String mTitle;
    private String mUsername;
    private String mPassword;
    /**
     * Local _id of the linked ssh_key row, or null when the identity has no key.
     */
    private Long mSshKeyId;
    private boolean mVisible;

    public IdentityDBModel() {
    }

    public IdentityDBModel(String username, String password, String title, boolean visible) {
        mUsername = username;
        mPassword = password;
        mTitle = title;
        mVisible = visible;
    }

    /**
     * Takes title first, unlike the constructor it delegates to, which takes username first;
     * mixing the two orders swaps title and username without any error.
     */
    public IdentityDBModel(String title, String username, String password, Long sshKeyId, boolean visible) {
        this(username, password, title, visible);
        mSshKeyId = sshKeyId;
    }

    public IdentityDBModel(String username, String password, String title, long idOnServer, int status,
                           String updatedAtTime, boolean visible) {
        this(username, password, title, visible);
        mIdOnServer = idOnServer;
        mStatus = status;
        mUpdatedAtTime = updatedAtTime;
    }

    public IdentityDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mUsername = getString(cursor, "username");
        mPassword = sCryptor.decrypt(getString(cursor, "password"));
        mSshKeyId = getLongOrNull(cursor, "ssh_key_id");
        // A NULL or missing is_visible column reads as false rather than throwing.
        mVisible = Boolean.TRUE.equals(getBooleanOrNull(cursor, "is_visible"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        values.put("username", mUsername);
        // Only the value put here is encrypted; mPassword keeps the plain text, so writing the
        // same model twice encrypts from plain text each time.
        values.put("password", sCryptor.encrypt(mPassword));
        values.put("ssh_key_id", mSshKeyId);
        values.put("is_visible", mVisible);
        return values;
    }

    public Identity convertToIdentity() {
        // A null key id skips the lookup; otherwise the key row is fetched by its local id on
        // every call.
        SshKeyDBModel sshKey = mSshKeyId == null ? null
                : AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(mSshKeyId);
        // The Identity carries the local row id and the decrypted password.
        return new Identity(mTitle, mUsername, mPassword, sshKey, mIdInDatabase, mVisible);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public void setSshKeyId(Long sshKeyId) {
        mSshKeyId = sshKeyId;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
