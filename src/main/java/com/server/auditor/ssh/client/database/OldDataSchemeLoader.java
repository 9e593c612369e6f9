package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.encryption.PreferenceEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.SshCommandBuilder;

import java.net.URI;

import org.apache.commons.lang3.Validate;
import org.json.JSONException;

public class OldDataSchemeLoader {

    private final Context mContext;
    private final SQLiteDatabase mDb;
    private final Cursor mUris;
    private final Cursor mHosts;
    private final Cursor mConnections;
    private final Cursor mPortForwarding;
    private final Cursor mUserKeys;

    /**
     * Package-private; any null argument makes Validate.notNull throw NullPointerException before
     * a field is set.
     */
    OldDataSchemeLoader(Context context, SQLiteDatabase db, Cursor uris, Cursor hosts, Cursor connections,
                        Cursor portForwarding) {

        // Each argument goes through Validate.notNull before being kept.
        Validate.notNull(context);
        Validate.notNull(db);
        Validate.notNull(uris);
        Validate.notNull(hosts);
        Validate.notNull(connections);
        Validate.notNull(portForwarding);

        this.mContext = context;
        this.mDb = db;
        this.mUris = uris;
        this.mHosts = hosts;
        this.mConnections = connections;
        this.mPortForwarding = portForwarding;
        this.mUserKeys = null;
    }

    /**
     * Splits every old host row into an SSH identity and an SSH config, then removes
     * the key id and password stored for the host's URI.
     */
    public void migrateHosts() {
        AuthenticationStorage authenticationStorage =
                new AuthenticationStorage(new PreferenceEncryptor(mContext),
                        PreferenceManager.getDefaultSharedPreferences(mContext));
        // A host cursor with no rows leaves the method without touching the database or
        // preferences.
        if (mHosts.moveToFirst()) {
            // Column indexes are looked up once, on the first row; getColumnIndex yields -1 for an
            // absent column.
            int _ID = mHosts.getColumnIndex(Column.ID);
            int OS_NAME = mHosts.getColumnIndex(Column.OS_NAME);
            int ALIAS = mHosts.getColumnIndex("alias");
            int ID_ON_SERVER = mHosts.getColumnIndex(Column.ID_ON_SERVER);
            int CHARSET = mHosts.getColumnIndex(Column.CHARSET);
            int COLOR_SCHEME = mHosts.getColumnIndex(Column.COLOR_SCHEME);
            int FONT_SIZE = mHosts.getColumnIndex(Column.FONT_SIZE);
            int URI_ID = mHosts.getColumnIndex(Column.URI_ID);

            Cryptor decryptor = new ContextEncryptor();

            do {
                ContentValues identityContentValues = new ContentValues();
                ContentValues sshConfigContentValues = new ContentValues();
                ContentValues sshHostContentValues = new ContentValues();

                String alias = mHosts.getString(ALIAS);
                long uriId = mHosts.getLong(URI_ID);
                // getUriById returns null for an unknown id; such hosts are skipped.
                URI uri = getUriById(uriId);
                // In a do-while, continue jumps to moveToNext, so the loop still advances past the
                // skipped host, and that host's stored credentials stay in preferences.
                if (uri == null) {
                    continue;
                }

                // The password comes decrypted from the preferences and is kept encrypted in the
                // identity; a missing one is read as an empty string.
                String password = decryptor.encrypt(authenticationStorage.getPasswordByUri(uri));
                // Stored as SSH_KEY_ID; it is 0 when none was saved.
                int keyId = authenticationStorage.getKeyIdByUri(uri);

                // A host without an alias gets a title built from its URI, used for both the
                // identity and the host row.
                if (alias == null) {
                    alias = AppUtils.formatUriAddress(uri);
                }

                identityContentValues.put(Column.TITLE, alias);
                identityContentValues.put(Column.USERNAME, uri.getUserInfo());
                identityContentValues.put(Column.PASSWORD, password);
                identityContentValues.put(Column.SSH_KEY_ID, keyId);

                // URI.getPort returns -1 when the address has no port, and that -1 is stored as
                // is; only 22 becomes null.
                Integer port = uri.getPort();

                // the default SSH port is not stored
                if (port != null && port.intValue() == 22) {
                    port = null;
                }

                sshConfigContentValues.put(Column.PORT, port);
                sshConfigContentValues.put(Column.CHARSET, mHosts.getString(CHARSET));
                sshConfigContentValues.put(Column.COLOR_SCHEME, mHosts.getString(COLOR_SCHEME));

                // Example: a stored -1 becomes null, so FONT_SIZE is written as NULL, while 14 is
                // kept.
                Integer fontSize = mHosts.getInt(FONT_SIZE);
                if (fontSize != null && fontSize.intValue() == -1) {
                    fontSize = null;
                }

                sshConfigContentValues.put(Column.FONT_SIZE, fontSize);


                sshHostContentValues.put(Column.ADDRESS, uri.getHost());
                sshHostContentValues.put(Column.TITLE, alias);
                sshHostContentValues.put(Column.OS_NAME, mHosts.getString(OS_NAME));
                sshHostContentValues.put(Column.ID_ON_SERVER, mHosts.getInt(ID_ON_SERVER));
                // The host keeps its old _id as its new row id.
                sshHostContentValues.put(Column.ID, mHosts.getInt(_ID));

                // Inserts run identity, then config, then host, because each later row stores the
                // id returned by the one before: SSH_IDENTITY_ID on the config and SSH_CONFIG_ID
                // on the host.
                long identityId = mDb.insert(Table.SSH.IDENTITY, null, identityContentValues);

                sshConfigContentValues.put(Column.SSH_IDENTITY_ID, identityId);

                long sshConfigId = mDb.insert(Table.SSH.CONFIG, null, sshConfigContentValues);

                sshHostContentValues.put(Column.SSH_CONFIG_ID, sshConfigId);
                mDb.insert(Table.HOSTS, null, sshHostContentValues);

                // Credentials leave preferences only after this host's rows were inserted.
                authenticationStorage.removeKeyByUri(uri);
                authenticationStorage.removePasswordByUri(uri);

            } while (mHosts.moveToNext());
        }
    }

    /**
     * Copies every old port forwarding rule into the port forwarding table.
     */
    public void migratePortForwarding() {
        // Each column is copied by name as a string through
        // DatabaseUtils.cursorStringToContentValues, with no type conversion, and an old row's _id
        // becomes the new row's id.
        if (mPortForwarding.moveToFirst()) {
            do {
                ContentValues contentValues = new ContentValues();

                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID, contentValues, Column.ID);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.HOST_ID, contentValues, Column.HOST_ID);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.LOCAL_PORT, contentValues, Column.LOCAL_PORT);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.REMOTE_PORT, contentValues, Column.REMOTE_PORT);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.BOUND_ADDRESS, contentValues, Column.BOUND_ADDRESS);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.TYPE, contentValues, Column.TYPE);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.FORWARDING_HOST, contentValues, Column.FORWARDING_HOST);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID_ON_SERVER, contentValues, Column.ID_ON_SERVER);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.STATUS, contentValues, Column.STATUS);
                DatabaseUtils.cursorStringToContentValues(mPortForwarding, Column.ID_ON_SERVER, contentValues, Column.ID_ON_SERVER);

                mDb.insert(Table.PORT_FORWARDING, null, contentValues);
            } while (mPortForwarding.moveToNext());
        }
    }

    /**
     * Turns every old connection into a history entry holding the matching SSH command.
     */
    public void migrateHistory() {
        // Connections with no matching URI, or whose command cannot be built, add no history row.
        if (mConnections.moveToFirst()) {
            int _ID = mConnections.getColumnIndex(Column.ID);
            int DATETIME = mConnections.getColumnIndex(Column.DATETIME);

            do {
                ContentValues contentValues = new ContentValues();
                String command = "";

                // The URI is looked up by the connection row's own _id, which is also written as
                // the history row's id.
                long uriId = mConnections.getLong(_ID);

                URI uri = getUriById(uriId);

                if (uri != null) {
                    try {
                        command = SshCommandBuilder.buildSshCommand(uri.getHost(), uri.getUserInfo(), uri.getPort());
                    } catch (JSONException exception) {
                        // As in migrateHosts, continue in this do-while still moves on to the next
                        // connection.
                        continue;
                    }

                    contentValues.put(Column.ID, mConnections.getLong(_ID));
                    // CREATED_AT takes the old DATETIME text unchanged.
                    contentValues.put(Column.CREATED_AT, mConnections.getString(DATETIME));
                    contentValues.put(Column.COMMAND, command);

                    mDb.insert(Table.HISTORY, null, contentValues);
                }

            } while (mConnections.moveToNext());

        }
    }

    private URI getUriById(long id) {
        URI uri = null;
        if (mUris.moveToFirst()) {
            int USERNAME = mUris.getColumnIndex(Column.USERNAME);
            int HOST = mUris.getColumnIndex(Column.HOST);
            int PORT = mUris.getColumnIndex(Column.PORT);
            int ID = mUris.getColumnIndex(Column.ID);

            do {
                if (mUris.getLong(ID) == id) {
                    String sshAddress = "ssh://" + mUris.getString(USERNAME) + "@" +
                            mUris.getString(HOST) + ":" + mUris.getString(PORT);
                    uri = URI.create(sshAddress);
                    break;
                }
            } while (mUris.moveToNext());
        }

        return uri;
    }
}
