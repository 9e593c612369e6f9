/*
 * Builds a version-1 database file and an encrypted password preference by hand, then reads
 * everything back through AdapterRegistry's adapters and checks each field the upgrade should keep
 * or change. It also checks the side effects: the password preference is removed, the file carries
 * the helper's current version, and the old tables are dropped. The old file must exist before
 * anything opens the database, so writeOldDatabase runs first in the test.
 */
package com.server.auditor.ssh.client.database;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A database of the first data scheme (the tables and preferences OldDataSchemeLoader reads) is
 * opened by the app's own helper behind its content provider: onUpgrade runs the loader and the
 * MigrationUtils steps, and the old rows are read through the adapters the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Key of the old per-URI password preference: the URI of row 1 followed by encryption.
     */
    private static final String OLD_PASSWORD_KEY = "ssh://root@10.0.0.1:22encryption";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Store.restart runs before each test, ahead of anything the test writes.
        Store.restart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The password is stored through ContextEncryptor, so the migration can decrypt it back to
     * "old pass", and commit writes it synchronously before the database is first opened.
     */
    private void writeOldDatabase() {
        // The old app kept passwords per URI in its encrypted preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OLD_PASSWORD_KEY, new ContextEncryptor().encrypt("old pass")).commit();
        // The same name the helper uses, so the helper opens this file instead of creating a new
        // one.
        File file = app.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE uris (_id INTEGER PRIMARY KEY, username TEXT, host TEXT, port INTEGER)");
        old.execSQL("CREATE TABLE hosts (_id INTEGER PRIMARY KEY, alias TEXT, host_os TEXT, id_on_server INTEGER, "
                + "charset TEXT, color_schema TEXT, font_size INTEGER, uri_id INTEGER)");
        old.execSQL("CREATE TABLE connections (_id INTEGER PRIMARY KEY, datetime TEXT)");
        old.execSQL("CREATE TABLE port_forwarding (_id INTEGER PRIMARY KEY, host_id INTEGER, local_port INTEGER, "
                + "remote_port INTEGER, bound_address TEXT, type TEXT, forwarding_host TEXT, id_on_server INTEGER, "
                + "status INTEGER)");
        // URI 1 uses port 22 and URI 2 port 2222, and the assertions expect 0 and 2222 back; host
        // 5 has no alias, an Ubuntu OS and a lower-case scheme name, and host 9 has an alias,
        // server id 31 and font size 16.
        old.execSQL("INSERT INTO uris VALUES (1, 'root', '10.0.0.1', 22), (2, 'admin', 'db.example', 2222)");
        // Host 12 names a URI that has no row; it is left out and the other hosts still move.
        old.execSQL("INSERT INTO hosts VALUES (5, NULL, 'Ubuntu', -1, 'UTF-8', 'solarized dark', -1, 1), "
                + "(9, 'db', NULL, 31, NULL, NULL, 16, 2), (12, 'gone', NULL, -1, NULL, NULL, -1, 7)");
        // A connection row carries the id of the URI it used.
        old.execSQL("INSERT INTO connections VALUES (2, '2015-03-01 10:00:00')");
        // A rule for host 9, so its title comes from that host's alias; the bound address, local
        // port, forwarding host and remote port make up its -L description.
        old.execSQL("INSERT INTO port_forwarding VALUES (1, 9, 8080, 5432, '127.0.0.1', 'Local Rule', 'localhost', -1, 1)");
        // Version 1 is below DATABASE_VERSION, so the helper's first open runs onUpgrade on this
        // file.
        old.setVersion(1);
        old.close();
    }

    @Test
    public void oldHostsRulesAndConnectionsAppearInTheNewTables() {
        writeOldDatabase();
        // The test never opens the database itself; the adapter reads below go through the helper,
        // which runs the upgrade.
        AdapterRegistry registry = AdapterRegistry.getInstance();

        List<Host> hosts = registry.getHostsDBAdapter().getItemsForBaseAdapter();
        // Host 12 is dropped because URI 7 has no row, which leaves hosts 5 and 9 in that order.
        assertEquals(2, hosts.size());
        Host plain = hosts.get(0);
        // Without an alias, the title is the URI's user@host.
        assertEquals("root@10.0.0.1", plain.getTitle());
        assertEquals("10.0.0.1", plain.getAddress());
        assertEquals(ConnectionIcons.ConnectionIcon.ubuntu, plain.getConnectionInfo());
        SshProperties ssh = plain.getSshProperties();
        assertEquals("root", ssh.getIdentityUsername());
        // The password decrypted from the old preference now sits in the host's SSH properties.
        assertEquals("old pass", ssh.getIdentityPassword());
        assertEquals(Integer.valueOf(0), ssh.getRemotePort());
        // The lower-case scheme name comes back in title case.
        assertEquals("Solarized Dark", ssh.getColorScheme());
        assertEquals("UTF-8", ssh.getCharset());
        Host db = hosts.get(1);
        assertEquals("db", db.getTitle());
        assertEquals("db.example", db.getAddress());
        assertEquals(Integer.valueOf(2222), db.getSshProperties().getRemotePort());
        assertEquals("admin", db.getSshProperties().getIdentityUsername());
        assertEquals(Integer.valueOf(16), db.getSshProperties().getFontSize());
        // The server id stays with the host kept under local id 9.
        assertEquals(31, registry.getHostsDBAdapter().getItemByLocalId(9).getIdOnServer());

        List<PFRuleViewItem> rules = registry.getPFRulesDBAdapter().getItemsForBaseAdapter(null);
        assertEquals(1, rules.size());
        assertEquals("-L 127.0.0.1:8080:localhost:5432", rules.get(0).getDescription());
        assertEquals("db", rules.get(0).getTitle());

        HistoryDBAdapter history = registry.getHistoryDBAdapter();
        // The connection dates are combined with the history items to build the used-host list.
        List<UsedHost> used = registry.getHistoryDatesDBAdapter().getItemsForBaseAdapter(history.getItemList(null), false);
        assertEquals(1, used.size());
        assertEquals("db.example", used.get(0).getAddress());
        assertEquals("admin", used.get(0).getSshProperties().getIdentityUsername());
        assertEquals(Integer.valueOf(2222), used.get(0).getSshProperties().getRemotePort());
        // The connection row's datetime text is kept unchanged as the created-at value.
        assertEquals("2015-03-01 10:00:00", used.get(0).getCreatedAt());

        // The credentials left the preferences, and the old tables are gone.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The preference is gone once its password has moved into the host.
        assertFalse(preferences.contains(OLD_PASSWORD_KEY));
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(app.getDatabasePath(DatabaseOpenHelper.DATABASE_NAME)
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(DatabaseOpenHelper.DATABASE_VERSION, upgraded.getVersion());
        // None of these five table names may remain in sqlite_master after the upgrade.
        assertEquals(0, DatabaseUtils.longForQuery(upgraded, "SELECT count(*) FROM sqlite_master "
                + "WHERE name IN ('uris', 'connections', 'ssh_identity', 'old_hosts', 'old_history')", null));
        upgraded.close();
    }
}
