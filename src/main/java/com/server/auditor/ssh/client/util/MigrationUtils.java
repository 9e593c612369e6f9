/*
 * Database upgrade steps. Most take a cursor over old rows plus the open database and rewrite the
 * rows one at a time, matching each by _id in a where clause built with String.format.
 * migrateGroups instead runs once, guarded by a preference flag, through the group adapter. The
 * table and column constants below must match the real schema, because they are used as raw SQL.
 */
package com.server.auditor.ssh.client.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valmenex.terminal.settings.ColorSchemes;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MigrationUtils {

    private static final String TAG = "Migration Utils";

    /**
     * Raw column names used both for cursor lookups and inside the SQL where strings.
     */
    protected static class ColumnNames {
        protected static final String _ID = "_id";
        protected static final String STATUS = "status";
        protected static final String UPDATED_AT = "updated_at";
        protected static final String CREATED_AT = "created_at";
        protected static final String ID_ON_SERVER = "id_on_server";
        protected static final String SSH_CONFIG_ID = "ssh_config_id";
        protected static final String SSH_KEY_ID = "ssh_key_id";
        protected static final String SSH_IDENTITY_ID = "ssh_identity_id";
        protected static final String START_UP_SNIPPET_ID = "start_up_snippet_id";
        protected static final String FONT_SIZE = "font_size";
        protected static final String PORT = "port";
        protected static final String RECENT_CONNECTION_DATE = "recent_connection_date";
        protected static final String COLOR_SCHEMA = "color_schema";
        protected static final String CHARSET = "charset";
        protected static final String COMMAND = "command";
    }

    /**
     * Raw table names. The group table is "group_t", and any code that writes to it must use that
     * name.
     */
    protected static class TableNames {
        protected static final String HOST = "hosts";
        protected static final String HISTORY = "history";
        protected static final String CONFIG = "ssh_config";
        protected static final String IDENTITY = "identity";
        protected static final String GROUP = "group_t";
    }

    /**
     * Runs only when an API key is present and the flag is unset. It sets status 1 on every group
     * whose status is not 2, using the clause "status != 2". commit writes the flag synchronously,
     * so a crash right afterwards cannot make the migration run twice.
     */
    public static void migrateGroups(Context context){
        Log.i(TAG, "Groups migration");

        if (!SessionStorage.getInstance().isApiKeyMissing()) {
            Log.i(TAG, "Groups migration");
            final SharedPreferences rootPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            final boolean isAlreadyMigrated = rootPrefs.getBoolean(
                    "com.server.auditor.ssh.client.utils.MigrationUtils.already_migrated", false);
            if (!isAlreadyMigrated) {
                final String where = String.format("%s != %s",
                        ColumnNames.STATUS,
                        2);
                AdapterRegistry.getInstance().getGroupDBAdapter()
                        .setStatus(where, 1);
                rootPrefs.edit().putBoolean(
                        "com.server.auditor.ssh.client.utils.MigrationUtils.already_migrated", true).commit();
            }
        }
    }

    /**
     * The cursor must hold full host rows readable by HostDBModel. Each row gets an icon type
     * derived from its OS name, or none when there is no OS name, plus status 1, and is then
     * updated in place by _id. An empty cursor does nothing.
     */
    public static void migrateHostOsModel(Cursor cursor, SQLiteDatabase db) {
        Log.i(TAG, "Host's OS model migration");

        if (cursor.moveToFirst()) {
            do {
                HostDBModel hostDBModel = new HostDBModel(cursor);

                if (hostDBModel.getOsName() != null) {
                    hostDBModel.setOsModelType(hostDBModel.getOsName().toConnectionIcon());
                } else {
                    hostDBModel.setOsModelType(ConnectionIcons.ConnectionIcon.none);
                }
                hostDBModel.setStatus(1);

                String where = String.format("%s = %s",
                        ColumnNames._ID, hostDBModel.getIdInDatabase());

                db.update(TableNames.HOST,
                        hostDBModel.toContentValues(),
                        where,
                        null);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Only identities whose ssh_key_id is exactly 0 are rewritten, to an empty key id with status
     * 1. A NULL key id is skipped by the isNull check and leaves getSshKeyId() null.
     */
    public static void migrateIdentitiesForRemoveZeroSshKeyId(Cursor cursor, SQLiteDatabase db) {
        Log.i(TAG, "migrateIdentitiesForRemoveZeroSshKeyId");

        if (cursor.moveToFirst()) {
            do {
                IdentityDBModel identityDBModel = new IdentityDBModel();

                int idIndex = cursor.getColumnIndex(ColumnNames._ID);
                int sshKeyIdIndex = cursor.getColumnIndex(ColumnNames.SSH_KEY_ID);

                identityDBModel.setIdInDatabase(cursor.getLong(idIndex));
                if(!cursor.isNull(sshKeyIdIndex))
                    identityDBModel.setSshKeyId(cursor.getLong(sshKeyIdIndex));

                if (identityDBModel.getSshKeyId() != null && identityDBModel.getSshKeyId() == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(ColumnNames.STATUS, 1);
                    contentValues.put(ColumnNames.SSH_KEY_ID, "");

                    String where = String.format("%s = %s",
                            ColumnNames._ID, identityDBModel.getIdInDatabase());

                    db.update(TableNames.IDENTITY, contentValues, where, null);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * For each old config row, copies the id, server id, updated_at, identity, startup snippet,
     * font size, port, color scheme and charset into a new model and inserts it as a new row. It
     * then points every host and group that used the old id at the new row's id.
     */
    public static void migrateSshConfigForImproveDefaultValues(Cursor cursor, SQLiteDatabase db) {
        AppLogger.log(TAG, "migrateSshConfigForImproveDefaultValues");

        if (cursor.moveToFirst()) {
            do {
                SshRemoteConfigDBModel oldSshRemoteConfigDBModel = new SshRemoteConfigDBModel();
                int idIndex = cursor.getColumnIndex(ColumnNames._ID);
                int idOnServerIndex = cursor.getColumnIndex(ColumnNames.ID_ON_SERVER);
                int updatedAtIndex = cursor.getColumnIndex(ColumnNames.UPDATED_AT);

                oldSshRemoteConfigDBModel.setIdInDatabase(cursor.getLong(idIndex));
                oldSshRemoteConfigDBModel.setIdOnServer(cursor.getLong(idOnServerIndex));
                oldSshRemoteConfigDBModel.setUpdatedAtTime(cursor.getString(updatedAtIndex));


                int sshIdentityIdIndex = cursor.getColumnIndex(ColumnNames.SSH_IDENTITY_ID);
                int startUpSnippetIdIndex = cursor.getColumnIndex(ColumnNames.START_UP_SNIPPET_ID);
                if(!cursor.isNull(sshIdentityIdIndex))
                    oldSshRemoteConfigDBModel.setIdentityId(cursor.getLong(sshIdentityIdIndex));

                if(!cursor.isNull(startUpSnippetIdIndex))
                    oldSshRemoteConfigDBModel.setStartupSnippetId(cursor.getLong(startUpSnippetIdIndex));

                int fontSizeIndex = cursor.getColumnIndex(ColumnNames.FONT_SIZE);
                // A NULL or zero font size leaves the model's default in place, and the port check
                // below does the same for ports.
                if (!cursor.isNull(fontSizeIndex)) {
                    int fontSize = cursor.getInt(fontSizeIndex);
                    if (fontSize != 0) {
                        oldSshRemoteConfigDBModel.setFontSize(fontSize);
                    }
                }

                int portIndex = cursor.getColumnIndex(ColumnNames.PORT);
                if (!cursor.isNull(portIndex)) {
                    int port = cursor.getInt(portIndex);
                    if (port != 0) {
                        oldSshRemoteConfigDBModel.setPort(port);
                    }
                }

                int colorSchemaIndex = cursor.getColumnIndex(ColumnNames.COLOR_SCHEMA);
                String colorSchema = cursor.getString(colorSchemaIndex);

                oldSshRemoteConfigDBModel.setColorScheme(colorSchema);

                int charsetIndex = cursor.getColumnIndex(ColumnNames.CHARSET);
                String charset = cursor.getString(charsetIndex);
                oldSshRemoteConfigDBModel.setCharset(charset);

                long newConfigId = db.insert(TableNames.CONFIG,
                        null,
                        oldSshRemoteConfigDBModel.toContentValues());

                // The same old-id clause selects the hosts and then the groups that reference this
                // config.
                String where = String.format("%s = %s",
                        ColumnNames.SSH_CONFIG_ID, oldSshRemoteConfigDBModel.getIdInDatabase());

                Cursor hostsCursor = db.query(TableNames.HOST,
                        null,
                        where,
                        null,
                        null,
                        null,
                        null,
                        null);

                if (hostsCursor.moveToFirst()) {
                    do {
                        int hostIdIndex = hostsCursor.getColumnIndex((ColumnNames._ID));
                        int hostId = hostsCursor.getInt(hostIdIndex);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(ColumnNames.SSH_CONFIG_ID, newConfigId);

                        String whereForHosts = String.format("%s = %s",
                                ColumnNames._ID, hostId);

                        db.update(TableNames.HOST, contentValues, whereForHosts, null);
                    } while(hostsCursor.moveToNext());
                }

                // Both inner cursors are closed on every outer iteration, so cursors are not left
                // open across a long migration.
                hostsCursor.close();

                Cursor groupsCursor = db.query(TableNames.GROUP,
                        null,
                        where,
                        null,
                        null,
                        null,
                        null,
                        null);

                if (groupsCursor.moveToFirst()) {
                    do {
                        int groupIdIndex = groupsCursor.getColumnIndex((ColumnNames._ID));
                        int groupId = groupsCursor.getInt(groupIdIndex);

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(ColumnNames.SSH_CONFIG_ID, newConfigId);

                        String whereForGroups = String.format("%s = %s",
                                ColumnNames._ID, groupId);
                        db.update(TableNames.GROUP, contentValues, whereForGroups, null);
                    } while (groupsCursor.moveToNext());
                }

                groupsCursor.close();
            } while (cursor.moveToNext());
        }
    }

    /**
     * Rewrites each row's color_schema as ColorSchemes.canonicalName of its stored value. The
     * update targets ssh_config, so the cursor must iterate that table's rows.
     */
    public static void migrateColorSchemeToLowerCase2(Cursor cursor, SQLiteDatabase db) {
        AppLogger.log(TAG, "migrateColorSchemeToLowerCase()");

        if (cursor.moveToFirst()) {
            do {
                int idIndex = cursor.getColumnIndex(ColumnNames._ID);
                int colorSchemaIndex = cursor.getColumnIndex(ColumnNames.COLOR_SCHEMA);

                long id = cursor.getLong(idIndex);
                String colorScheme = cursor.getString(colorSchemaIndex);

                ContentValues contentValues = new ContentValues();
                contentValues.put(ColumnNames.COLOR_SCHEMA,
                        ColorSchemes.canonicalName(colorScheme));

                String where = String.format("%s = %s",
                        ColumnNames._ID, id);

                db.update(TableNames.CONFIG, contentValues, where, null);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Copies every row the cursor yields into hosts through HostDBModel, so the stored columns are
     * whatever toContentValues produces.
     */
    public static void migrateHostForAddLocalConfigForeignKeyColumn(Cursor cursor, SQLiteDatabase db) {
        AppLogger.log(TAG, "migrateHostForAddLocalConfigForeingKeyColumn");

        if (cursor.moveToFirst()) {
            do {
                HostDBModel hostDBModel = new HostDBModel(cursor);
                db.insert(TableNames.HOST, null, hostDBModel.toContentValues());
            } while (cursor.moveToNext());
        }
    }

    /**
     * Reads up to the 100 newest history rows by descending _id and takes each row's host_id from
     * its JSON command. It sets a host's recent_connection_date only while that date is NULL or 0,
     * so the newest entry per host wins. A JSONException, such as a missing host_id, skips that
     * row.
     */
    public static void migrateHostsForInitRecentConnectionTime(SQLiteDatabase db) {
        AppLogger.log(TAG, "migrateHostsForInitRecentConnectionTimeColumn");

        String orderBy = String.format("%s DESC", ColumnNames._ID);

        Cursor historyCursor = db.query(TableNames.HISTORY,
                null,
                null,
                null,
                null,
                null,
                orderBy,
                "100");


        // count starts at the total number of hosts and shrinks by the number of rows each update
        // touches.
        Cursor hostsCount = db.rawQuery("select count(*) from hosts", null);
        hostsCount.moveToFirst();
        int count = hostsCount.getInt(0);
        hostsCount.close();

        if (historyCursor.moveToFirst()) {
            do {
                try {
                    int createdAtIndex = historyCursor.getColumnIndex(ColumnNames.CREATED_AT);
                    int commandIndex = historyCursor.getColumnIndex(ColumnNames.COMMAND);
                    String createdAt = historyCursor.getString(createdAtIndex);
                    JSONObject commandObject = new JSONObject(historyCursor.getString(commandIndex));
                    long hostId = commandObject.getLong("host_id");
                    // A host_id of 0 refers to no host and is skipped.
                    if (hostId != 0) {
                        ContentValues cv = new ContentValues();
                        cv.put(ColumnNames.RECENT_CONNECTION_DATE, createdAt);

                        String where = String.format("%s = %s and ifnull(%s,0) = 0 ",
                                ColumnNames._ID,
                                hostId,
                                ColumnNames.RECENT_CONNECTION_DATE);

                        // Example with 3 hosts and history for hosts 2, 2 and 5: the first row
                        // updates 1 row, leaving count 2. The second row matches nothing because
                        // host 2 already has a date, so count stays 2. The third row brings count
                        // to 1.
                        count = count - db.update(TableNames.HOST, cv, where, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (historyCursor.moveToNext() && count > 0);
        }

        historyCursor.close();
    }

}
