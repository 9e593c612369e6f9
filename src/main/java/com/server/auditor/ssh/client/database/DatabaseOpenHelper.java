/*
 * Builds the current schema on a fresh install and moves older databases forward one version step
 * at a time. A fresh install runs TABLES, then the six standalone table statements, then VIEWS.
 * The upgrade to version 3 reuses the same statement strings, so an upgraded table has the same
 * columns as a freshly created one. Synced tables share the SYNC_COLUMNS tail, and the views are
 * assembled with the apiId and sync helpers. Steps that reshape a table rename the old one, create
 * the new one, copy the rows across and drop the old copy.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.util.MigrationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates and upgrades the app's database.
 * <p>
 * Version 1 is the old data scheme: uris (_id, username, host, port), hosts (_id, alias, host_os,
 * id_on_server, charset, color_schema, font_size, uri_id), connections (_id, datetime) and
 * port_forwarding (with forwarding_host). Version 2 is what OldDataSchemeLoader moves it into:
 * ssh_identity, ssh_config, hosts, port_forwarding and a history of JSON commands. Version 3 is the
 * current scheme, reached from version 2 through the MigrationUtils steps.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "termius.db";
    /**
     * onUpgrade receives the stored version as oldVersion, and each step there is guarded by its
     * own oldVersion check. A new version therefore needs a new guarded step after the existing
     * ones.
     */
    public static final int DATABASE_VERSION = 3;

    /**
     * Appended as the end of a CREATE TABLE statement. It adds id_on_server (-1 until the row is
     * on the server), status (1 unless set) and updated_at. Its ')' closes the column list, so
     * statements using it must not close their own.
     */
    private static final String SYNC_COLUMNS = ", id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 1, updated_at TEXT)";

    /**
     * Tables that are new in version 3; onCreate and upgradeToVersion3 both create them from this
     * array. local_config and shortcut_trains have no sync columns and close their own
     * parenthesis.
     */
    private static final String[] TABLES = {
            "CREATE TABLE group_t (_id INTEGER PRIMARY KEY, title TEXT, parent_group_id INTEGER, ssh_config_id INTEGER, "
                    + "telnet_config_id INTEGER" + SYNC_COLUMNS,
            "CREATE TABLE telnet_config (_id INTEGER PRIMARY KEY, port INTEGER, font_size INTEGER, color_schema TEXT, "
                    + "charset TEXT, telnet_identity_id INTEGER, is_cursor_blink INTEGER" + SYNC_COLUMNS,
            "CREATE TABLE local_config (_id INTEGER PRIMARY KEY, font_size INTEGER, color_schema TEXT, charset TEXT, "
                    + "start_up_snippet_id INTEGER, local_shell_path TEXT, local_shell_argc TEXT)",
            "CREATE TABLE ssh_key (_id INTEGER PRIMARY KEY, title TEXT, passPhrase TEXT, privateKey TEXT, "
                    + "publicKey TEXT, datetime TEXT" + SYNC_COLUMNS,
            "CREATE TABLE snippet (_id INTEGER PRIMARY KEY, title TEXT, expression TEXT" + SYNC_COLUMNS,
            "CREATE TABLE tags (_id INTEGER PRIMARY KEY, title TEXT" + SYNC_COLUMNS,
            "CREATE TABLE tag_host (_id INTEGER PRIMARY KEY, host_id INTEGER, tag_id INTEGER" + SYNC_COLUMNS,
            "CREATE TABLE shortcut_trains (_id INTEGER PRIMARY KEY, shortcut_1 TEXT, shortcut_2 TEXT, shortcut_3 TEXT, "
                    + "shortcut_4 TEXT, shortcut_order REAL)"};

    /**
     * Columns the upgrade does not fill take their defaults: is_visible 0, id_on_server -1 and
     * status 1. Identities copied from ssh_identity therefore start hidden and not yet on the
     * server.
     */
    private static final String IDENTITY = "CREATE TABLE identity (_id INTEGER PRIMARY KEY, title TEXT, "
            + "username TEXT, password TEXT, ssh_key_id INTEGER, is_visible INTEGER DEFAULT 0" + SYNC_COLUMNS;
    /**
     * Like SSH_CONFIG, PORT_FORWARDING and HISTORY, this replaces a version-2 table of the same
     * name, so upgradeToVersion3 first renames the old table to old_*.
     */
    private static final String HOSTS = "CREATE TABLE hosts (_id INTEGER PRIMARY KEY, title TEXT, icon TEXT, "
            + "address TEXT, host_os TEXT, ssh_config_id INTEGER, telnet_config_id INTEGER, local_config_id INTEGER, "
            + "group_id INTEGER, recent_connection_date TEXT, interaction_date TEXT" + SYNC_COLUMNS;
    private static final String SSH_CONFIG = "CREATE TABLE ssh_config (_id INTEGER PRIMARY KEY, port INTEGER, "
            + "font_size INTEGER, color_schema TEXT, charset TEXT, ssh_identity_id INTEGER, is_cursor_blink INTEGER, "
            + "start_up_snippet_id INTEGER, strict_check_host_key INTEGER, use_ssh_key INTEGER, "
            + "is_forward_port INTEGER, timeout INTEGER, keep_alive_packages INTEGER" + SYNC_COLUMNS;
    private static final String PORT_FORWARDING = "CREATE TABLE port_forwarding (_id INTEGER PRIMARY KEY, "
            + "host_id INTEGER, type TEXT, bound_address TEXT, local_port INTEGER, host TEXT, remote_port INTEGER"
            + SYNC_COLUMNS;
    private static final String HISTORY = "CREATE TABLE history (_id INTEGER PRIMARY KEY, title TEXT, "
            + "username TEXT, host TEXT, port INTEGER, password TEXT, ssh_key_id INTEGER, history_type TEXT, "
            + "start_up_snippet_id INTEGER, font_size INTEGER, color_schema TEXT, charset TEXT, "
            + "local_shell_path TEXT, local_shell_argc TEXT)";
    /**
     * Each row is one connection event tied to a history row by history_id. The upgrade writes one
     * such row per old history entry, with the old created_at.
     */
    private static final String HISTORY_DATES = "CREATE TABLE history_dates (_id INTEGER PRIMARY KEY, "
            + "history_id INTEGER, host_id INTEGER, host_os TEXT, created_at TEXT, connection_status INTEGER, "
            + "error_message TEXT)";

    /**
     * host_app has one row per host and identity of its SSH or Telnet config, with the configs,
     * the identity's key and the start-up snippet; HostsDBAdapter merges the rows of a host. A host
     * saved without an OS gets the "none" icon, which Host needs.
     */
    private static final String[] VIEWS = {
            "CREATE VIEW host_app AS SELECT h._id AS _id, h.title AS title, h.address AS address, "
                    + "ifnull(h.host_os, 'none') AS host_os, "
                    + "h.icon AS icon, h.group_id AS group_id, h.status AS status, "
                    + "h.recent_connection_date AS recent_connection_date, h.interaction_date AS interaction_date, "
                    + "h.ssh_config_id AS ssh_config_id, h.telnet_config_id AS telnet_config_id, "
                    + "h.local_config_id AS local_config_id, "
                    + "s.port AS ssh_port, s.font_size AS ssh_config_font_size, s.color_schema AS ssh_color_scheme, "
                    + "s.charset AS ssh_charset, s.is_cursor_blink AS ssh_is_cursor_blink, "
                    + "s.strict_check_host_key AS strict_check_host_key, s.use_ssh_key AS use_ssh_key, "
                    + "s.is_forward_port AS is_forward_port, s.timeout AS timeout, "
                    + "s.keep_alive_packages AS keep_alive_packages, s.ssh_identity_id AS ssh_identity_id, "
                    + "s.start_up_snippet_id AS ssh_snippet_id, "
                    + "t.port AS telnet_port, t.font_size AS telnet_config_font_size, "
                    + "t.color_schema AS telnet_color_scheme, t.charset AS telnet_charset, "
                    + "t.is_cursor_blink AS telnet_is_cursor_blink, t.telnet_identity_id AS telnet_identity_id, "
                    + "l.font_size AS local_config_font_size, l.color_schema AS local_color_scheme, "
                    + "l.charset AS local_charset, l.start_up_snippet_id AS local_snippet_id, "
                    + "l.local_shell_path AS local_shell_path, l.local_shell_argc AS local_shell_argc, "
                    + "i._id AS identity_id, i.title AS identity_title, i.username AS username, "
                    + "i.password AS password, i.is_visible AS identity_is_visible, "
                    + "k._id AS ssh_key_id, k.title AS ssh_key_title, k.privateKey AS privateKey, "
                    + "k.passPhrase AS passPhrase, "
                    + "sn.title AS start_up_snippet_title, sn.expression AS start_up_snippet_expression "
                    + "FROM hosts h LEFT JOIN ssh_config s ON s._id = h.ssh_config_id "
                    + "LEFT JOIN telnet_config t ON t._id = h.telnet_config_id "
                    + "LEFT JOIN local_config l ON l._id = h.local_config_id "
                    + "LEFT JOIN identity i ON i.status != 2 AND (i._id = s.ssh_identity_id OR i._id = t.telnet_identity_id) "
                    + "LEFT JOIN ssh_key k ON k._id = i.ssh_key_id AND k.status != 2 "
                    + "LEFT JOIN snippet sn ON sn._id = ifnull(s.start_up_snippet_id, l.start_up_snippet_id) AND sn.status != 2",
            // The API views: a synced table's rows with each reference holding the referenced row's
            // local id, or null when that row is gone (BulkApiAdapter).
            "CREATE VIEW host_api AS SELECT h._id AS _id, h.title AS title, h.address AS address, "
                    + "h.host_os AS host_os, h.icon AS icon, h.interaction_date AS interaction_date, "
                    + apiId("s", "ssh_config_id") + apiId("t", "telnet_config_id") + apiId("g", "group_id")
                    + sync("h") + "FROM hosts h LEFT JOIN ssh_config s ON s._id = h.ssh_config_id "
                    + "LEFT JOIN telnet_config t ON t._id = h.telnet_config_id LEFT JOIN group_t g ON g._id = h.group_id",
            "CREATE VIEW group_api AS SELECT g._id AS _id, g.title AS title, " + apiId("p", "parent_group_id")
                    + apiId("s", "ssh_config_id") + apiId("t", "telnet_config_id") + sync("g")
                    + "FROM group_t g LEFT JOIN group_t p ON p._id = g.parent_group_id "
                    + "LEFT JOIN ssh_config s ON s._id = g.ssh_config_id LEFT JOIN telnet_config t ON t._id = g.telnet_config_id",
            "CREATE VIEW config_api AS SELECT c._id AS _id, c.port AS port, c.font_size AS font_size, "
                    + "c.color_schema AS color_schema, c.charset AS charset, c.is_cursor_blink AS is_cursor_blink, "
                    + "c.strict_check_host_key AS strict_check_host_key, c.use_ssh_key AS use_ssh_key, "
                    + "c.is_forward_port AS is_forward_port, c.timeout AS timeout, "
                    + "c.keep_alive_packages AS keep_alive_packages, " + apiId("i", "ssh_identity_id")
                    + apiId("sn", "start_up_snippet_id") + sync("c") + "FROM ssh_config c "
                    + "LEFT JOIN identity i ON i._id = c.ssh_identity_id LEFT JOIN snippet sn ON sn._id = c.start_up_snippet_id",
            "CREATE VIEW telnet_config_api AS SELECT c._id AS _id, c.port AS port, c.font_size AS font_size, "
                    + "c.color_schema AS color_schema, c.charset AS charset, c.is_cursor_blink AS is_cursor_blink, "
                    + apiId("i", "telnet_identity_id") + sync("c")
                    + "FROM telnet_config c LEFT JOIN identity i ON i._id = c.telnet_identity_id",
            "CREATE VIEW identity_api AS SELECT i._id AS _id, i.title AS title, i.username AS username, "
                    + "i.password AS password, i.is_visible AS is_visible, " + apiId("k", "ssh_key_id") + sync("i")
                    + "FROM identity i LEFT JOIN ssh_key k ON k._id = i.ssh_key_id",
            "CREATE VIEW tag_host_api AS SELECT th._id AS _id, " + apiId("h", "host_id") + apiId("t", "tag_id")
                    + sync("th") + "FROM tag_host th LEFT JOIN hosts h ON h._id = th.host_id LEFT JOIN tags t ON t._id = th.tag_id",
            "CREATE VIEW rule_api AS SELECT r._id AS _id, r.type AS type, r.bound_address AS bound_address, "
                    + "r.local_port AS local_port, r.host AS host, r.remote_port AS remote_port, " + apiId("h", "host_id")
                    + sync("r") + "FROM port_forwarding r LEFT JOIN hosts h ON h._id = r.host_id",
            "CREATE VIEW title_tag_host AS SELECT th._id AS _id, th.host_id AS host_id, th.tag_id AS tag_id, "
                    + "t.title AS title FROM tag_host th JOIN tags t ON t._id = th.tag_id "
                    + "WHERE th.status != 2 AND t.status != 2"};

    /**
     * Used only to pass to OldDataSchemeLoader during the version-1 upgrade.
     */
    private final Context mContext;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TABLES and the standalone tables are created before VIEWS, so every table the views
        // select from exists first.
        execAll(db, TABLES);
        execAll(db, IDENTITY, HOSTS, SSH_CONFIG, PORT_FORWARDING, HISTORY, HISTORY_DATES);
        // host_app leaves out identities, keys and snippets with status 2 through its join
        // conditions. Its start-up snippet is the SSH config's, or the local config's when that is
        // null. title_tag_host uses an inner join, so it lists only links where both the link and
        // the tag have a status other than 2.
        execAll(db, VIEWS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The checks run in sequence: a version-1 database gets the version-2 migration and then
        // the version-3 one, while a version-2 database gets only the second. newVersion is not
        // consulted.
        if (oldVersion < 2) {
            upgradeOldDataScheme(db);
        }
        if (oldVersion < 3) {
            upgradeToVersion3(db);
        }
    }

    /**
     * Example: apiId("s", "ssh_config_id") gives "s._id AS ssh_config_id, ". The trailing comma
     * and space let the next column follow directly.
     */
    private static String apiId(String alias, String column) {
        return alias + "._id AS " + column + ", ";
    }

    /**
     * Example: sync("h") gives "h.id_on_server AS id_on_server, h.status AS status, h.updated_at
     * AS updated_at ". It ends in a space with no comma, so it must be the last column list before
     * FROM.
     */
    private static String sync(String alias) {
        return alias + ".id_on_server AS id_on_server, " + alias + ".status AS status, " + alias + ".updated_at AS updated_at ";
    }

    private static void execAll(SQLiteDatabase db, String... statements) {
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }

    /**
     * Rows come back in ascending _id order, which the upgrade copies rely on when they keep or
     * reassign ids.
     */
    private static Cursor queryAll(SQLiteDatabase db, String table) {
        return db.query(table, null, null, null, null, null, "_id");
    }

    /**
     * Moves the version-1 tables into the version-2 scheme. hosts and port_forwarding are renamed
     * out of the way so the new tables can take their names. uris and connections keep their names
     * and are only read.
     */
    private void upgradeOldDataScheme(SQLiteDatabase db) {
        execAll(db, "ALTER TABLE hosts RENAME TO old_hosts",
                "ALTER TABLE port_forwarding RENAME TO old_port_forwarding",
                "CREATE TABLE ssh_identity (_id INTEGER PRIMARY KEY, title TEXT, username TEXT, password TEXT, "
                        + "ssh_key_id INTEGER)",
                "CREATE TABLE ssh_config (_id INTEGER PRIMARY KEY, port INTEGER, charset TEXT, color_schema TEXT, "
                        + "font_size INTEGER, ssh_identity_id INTEGER, start_up_snippet_id INTEGER, "
                        + "id_on_server INTEGER DEFAULT -1, updated_at TEXT)",
                "CREATE TABLE hosts (_id INTEGER PRIMARY KEY, address TEXT, title TEXT, host_os TEXT, "
                        + "id_on_server INTEGER DEFAULT -1, ssh_config_id INTEGER)",
                "CREATE TABLE port_forwarding (_id INTEGER PRIMARY KEY, host_id INTEGER, local_port INTEGER, "
                        + "remote_port INTEGER, bound_address TEXT, type TEXT, forwarding_host TEXT, "
                        + "id_on_server INTEGER DEFAULT -1, status INTEGER DEFAULT 1)",
                "CREATE TABLE history (_id INTEGER PRIMARY KEY, created_at TEXT, command TEXT)");
        Cursor uris = queryAll(db, "uris");
        Cursor hosts = queryAll(db, "old_hosts");
        Cursor connections = queryAll(db, "connections");
        Cursor portForwarding = queryAll(db, "old_port_forwarding");
        // The loader reads the four cursors and writes into the new tables: hosts first, then port
        // forwarding, then history.
        OldDataSchemeLoader loader = new OldDataSchemeLoader(mContext, db, uris, hosts, connections, portForwarding);
        loader.migrateHosts();
        loader.migratePortForwarding();
        loader.migrateHistory();
        // The cursors are closed before their tables are dropped.
        uris.close();
        hosts.close();
        connections.close();
        portForwarding.close();
        execAll(db, "DROP TABLE uris", "DROP TABLE old_hosts", "DROP TABLE connections",
                "DROP TABLE old_port_forwarding");
    }

    /**
     * Brings a version-2 database to the current scheme. It creates the new tables, moves
     * ssh_identity into identity, and rebuilds hosts and ssh_config through MigrationUtils. It
     * then copies port_forwarding with forwarding_host renamed to host, turns each JSON history
     * command into history and history_dates rows, and creates the views last.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        execAll(db, TABLES);
        execAll(db, IDENTITY);
        // The old identities keep their passwords encrypted, as the identity table does.
        Cursor identities = queryAll(db, "ssh_identity");
        // Each row keeps its _id, so ssh_identity_id values in ssh_config still point at the same
        // identity after the move.
        while (identities.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("_id", identities.getLong(identities.getColumnIndex("_id")));
            values.put("title", identities.getString(identities.getColumnIndex("title")));
            values.put("username", identities.getString(identities.getColumnIndex("username")));
            values.put("password", identities.getString(identities.getColumnIndex("password")));
            values.put("ssh_key_id", identities.getLong(identities.getColumnIndex("ssh_key_id")));
            db.insert("identity", null, values);
        }
        identities.close();
        db.execSQL("DROP TABLE ssh_identity");
        // Runs over the freshly copied identity rows, after ssh_identity has been dropped.
        Cursor cursor = queryAll(db, "identity");
        MigrationUtils.migrateIdentitiesForRemoveZeroSshKeyId(cursor, db);
        cursor.close();

        // The new hosts table comes from HOSTS and MigrationUtils fills it from old_hosts. The OS
        // step then runs over the new table.
        execAll(db, "ALTER TABLE hosts RENAME TO old_hosts", HOSTS);
        cursor = queryAll(db, "old_hosts");
        MigrationUtils.migrateHostForAddLocalConfigForeignKeyColumn(cursor, db);
        cursor.close();
        cursor = queryAll(db, "hosts");
        MigrationUtils.migrateHostOsModel(cursor, db);
        cursor.close();
        // The configs are copied into the new table in id order, so no copy takes an id that a
        // later old config still has.
        execAll(db, "ALTER TABLE ssh_config RENAME TO old_ssh_config", SSH_CONFIG);
        cursor = queryAll(db, "old_ssh_config");
        MigrationUtils.migrateSshConfigForImproveDefaultValues(cursor, db);
        cursor.close();
        cursor = queryAll(db, "ssh_config");
        MigrationUtils.migrateColorSchemeToLowerCase2(cursor, db);
        cursor.close();
        // old_hosts and old_ssh_config are dropped only after both copies are done. The
        // port_forwarding copy keeps _id, id_on_server and status and maps forwarding_host to
        // host. It leaves updated_at null, since the version-2 table has no such column.
        execAll(db, "DROP TABLE old_hosts", "DROP TABLE old_ssh_config",
                "ALTER TABLE port_forwarding RENAME TO old_port_forwarding", PORT_FORWARDING,
                "INSERT INTO port_forwarding (_id, host_id, type, bound_address, local_port, host, remote_port, "
                        + "id_on_server, status) SELECT _id, host_id, type, bound_address, local_port, "
                        + "forwarding_host, remote_port, id_on_server, status FROM old_port_forwarding",
                "DROP TABLE old_port_forwarding");

        // Runs once hosts has its final version-3 shape.
        MigrationUtils.migrateHostsForInitRecentConnectionTime(db);
        // history is renamed and recreated with the new columns, and history_dates is created new.
        execAll(db, "ALTER TABLE history RENAME TO old_history", HISTORY, HISTORY_DATES);
        Cursor history = queryAll(db, "old_history");
        while (history.moveToNext()) {
            try {
                // A missing username or host becomes an empty string and a missing port becomes 0,
                // the optString and optInt defaults. A command that is not valid JSON throws, and
                // that entry is skipped with only a stack trace.
                JSONObject command = new JSONObject(history.getString(history.getColumnIndex("command")));
                HistoryDBModel record = new HistoryDBModel(null, command.optString("username"),
                        command.optString("host"), command.optInt("port"), null, null, ConnectionType.ssh.name(),
                        null, null, null, null, null, null);
                // The id of the new history row links the dates row. That row keeps the old
                // created_at and gets the unknown connect state's ordinal.
                long historyId = db.insert("history", null, record.toContentValues());
                db.insert("history_dates", null, new HistoryDatesDBModel(historyId, null, null,
                        history.getString(history.getColumnIndex("created_at")), ConnectState.unknown.ordinal(),
                        null).toContentValues());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        history.close();
        execAll(db, "DROP TABLE old_history");
        // The views are created last, once every table they select from has its version-3 shape.
        execAll(db, VIEWS);
    }
}
