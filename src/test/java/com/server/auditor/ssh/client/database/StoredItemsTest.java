/*
 * Tests the stored-item adapters directly on the database, each test starting from freshly dropped
 * singletons. Hosts are saved and deleted through the HostManager the registry hands out, and
 * their int local ids tie them to keys, rules and history. Values are read back through the
 * adapters' listings, which return plain secrets. Store.column is used where the raw table content
 * must be checked after a delete.
 */
package com.server.auditor.ssh.client.database;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDatesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.ShortcutsTrainDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.snippets.SnippetPresenter;
import com.server.auditor.ssh.client.fragments.sshkeys.SshKeyDeleter;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Identities, keys, snippets, port-forwarding rules, history and shortcut trains, written and read
 * through the adapters AdapterRegistry hands the screens, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredItemsTest {

    private AdapterRegistry registry;
    private HostManager hostManager;

    @Before
    public void setUp() throws Exception {
        Store.restart();
        // Fetched after the restart so the test works on a fresh registry; hostManager is the sync
        // coordinator, used here for saving and deleting hosts.
        registry = AdapterRegistry.getInstance();
        hostManager = registry.getSyncCoordinator(registry.getSyncServiceHelper());
    }

    private int saveSshHost(String address, Integer port, Identity identity) {
        // The address doubles as the host's title. Port and identity may be null, and the returned
        // int is the host's local id used by the rules and lookups below.
        return hostManager.saveHost(new Host(address, address, new SshProperties(port, null, null, null, identity)));
    }

    @Test
    public void identitiesAndKeysAreListedAsTheIdentitiesScreenReadsThem() {
        long keyId = registry.getSshKeyApiAdapter().postItem(
                new SshKeyDBModel("laptop", "phrase", "PRIVATE KEY", "ssh-ed25519 AAAA"));
        // Ops is a stored identity linked to the key by its local id. The host below instead gets
        // its own identity, with false as the last argument, carrying the same key.
        long opsId = registry.getIdentityApiAdapter().postItem(new IdentityDBModel("Ops", "ops", "pw", keyId, true));
        SshKeyDBAdapter keys = registry.getSshKeyDBAdapter();
        int hostId = saveSshHost("10.1.1.1", null, new Identity("root", null, keys.getItemByLocalId(keyId), false));

        IdentityDBAdapter identities = registry.getIdentityDBAdapter();
        // Only Ops is listed, so the host's own identity is not counted among the listed
        // identities. Its password and the key's passphrase come back as entered.
        List<Identity> listed = identities.getItemsForBaseAdapter();
        assertEquals(1, listed.size());
        assertEquals("Ops", listed.get(0).getTitle());
        assertEquals("ops", listed.get(0).getUsername());
        assertEquals("pw", listed.get(0).getPassword());
        assertEquals("phrase", listed.get(0).getSshKey().getPassphrase());
        assertEquals("PRIVATE KEY", identities.getApplicationModel(opsId).getSshKey().getPrivateKey());
        // The host reaches the key's label through its identity.
        assertEquals("laptop", registry.getHostsDBAdapter().getApplicationModel(hostId)
                .getSshProperties().getSshKeyModel().getLabel());
        // The repeat check matches on title alone here: the same title with another username and
        // password is a repeat, and a different title is not.
        assertTrue(identities.checkOnRepeatInNotDeletedItems(new IdentityDBModel("Ops", "x", "y", null, true)));
        assertFalse(identities.checkOnRepeatInNotDeletedItems(new IdentityDBModel("Dev", "x", "y", null, true)));

        // The key adapter is given the hosts adapter before the listing that reports each key's
        // connections, here the one host.
        keys.setHostAdapter(registry.getHostsDBAdapter());
        List<KeyGroupModel> keyItems = keys.getStorageKeysItemListView();
        assertEquals(1, keyItems.size());
        assertEquals("laptop", keyItems.get(0).getLabel());
        assertEquals(1, keyItems.get(0).getConnections().size());
        assertEquals("10.1.1.1", keyItems.get(0).getConnections().get(0).getAddress());

        // A key still in use is deleted only after the user confirms.
        SshKeyDeleter deleter = new SshKeyDeleter(new AlertDialog.Builder(RuntimeEnvironment.getApplication()));
        // One-element arrays let the anonymous listener set a flag that the test then reads.
        final boolean[] told = {false};
        deleter.setCallback(new SshKeyDeleter.KeyDeletionListener() {
            @Override
            public void onKeyDeleted() {
                told[0] = true;
            }
        });
        // For a key in use, deleteKey only shows a dialog. The key stays listed until the positive
        // button is clicked and the looper idled; after that the callback has run and the key is
        // gone.
        deleter.deleteKey(keyItems.get(0), true);
        assertEquals(1, keys.getStorageKeysItemListView().size());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told[0]);
        assertTrue(keys.getStorageKeysItemListView().isEmpty());
        // Deleting the key unlinks it from Ops rather than removing the identity.
        assertNull(identities.getApplicationModel(opsId).getSshKey());
    }

    @Test
    public void snippetsAndPortForwardingRulesAreListedAndDeleted() {
        long ls = registry.getSnippetApiAdapter().postItem(new SnippetDBModel("list", "ls -la"));
        registry.getSnippetApiAdapter().postItem(new SnippetDBModel("top", "top"));
        // The snippet posted first is listed first, so it holds ls -la.
        List<SnippetItem> snippets = registry.getSnippetDBAdapter().getAllSnippetItems();
        assertEquals(2, snippets.size());
        assertEquals("ls -la", snippets.get(0).getExpression());
        final boolean[] changed = {false};
        // onEdit is stubbed, and only onDelete is exercised, with the local id of ls. It must tell
        // the listener that the data changed and leave only top in the table.
        new SnippetPresenter(new SnippetPresenter.SnippetPresenterListener() {
            @Override
            public void onItemReady(SnippetItem snippetItem) {
            }

            @Override
            public void onDataChanged() {
                changed[0] = true;
            }
        }, RuntimeEnvironment.getApplication()) {
            @Override
            public void onEdit(long position) {
            }
        }.onDelete(new long[]{ls});
        assertTrue(changed[0]);
        assertEquals(Collections.singletonList("top"), Store.column("snippet", "expression", null));

        // Rules hang off a host by its local id. goneId's host has no identity and is deleted
        // after its rule is posted, so its remote rule must drop out of the listing.
        int hostId = saveSshHost("10.2.2.2", 2222, new Identity("root", "pw", null, false));
        int goneId = saveSshHost("10.3.3.3", null, null);
        PFRulesDBAdapter rules = registry.getPFRulesDBAdapter();
        long local = registry.getPFApiAdapter().postItem(new RuleDBModel(hostId, "Local Rule", "127.0.0.1", 8080, "db", 5432));
        registry.getPFApiAdapter().postItem(new RuleDBModel(hostId, "Dynamic Rule", "", 1080, null, 0));
        registry.getPFApiAdapter().postItem(new RuleDBModel(goneId, "Remote Rule", null, 9000, "localhost", 80));
        hostManager.deleteHost(goneId);

        // The list argument holds the ids of active rules: the local rule is marked active, the
        // dynamic one is not.
        List<PFRuleViewItem> items = rules.getItemsForBaseAdapter(Collections.singletonList((int) local));
        assertEquals(2, items.size());
        assertEquals("-L 127.0.0.1:8080:db:5432", items.get(0).getDescription());
        assertEquals("10.2.2.2", items.get(0).getTitle());
        assertEquals(local, items.get(0).getRuleId());
        assertTrue(items.get(0).isActive());
        assertEquals("-D 1080", items.get(1).getDescription());
        assertFalse(items.get(1).isActive());
        assertEquals("-R 9000:localhost:80", PFRulesDBAdapter.makeDescriptionString("Remote Rule", null, 9000, "localhost", 80));

        registry.getPFApiAdapter().deleteItem(rules.getItemByLocalId(local));
        // A null active list is accepted, and only the dynamic rule remains.
        assertEquals(1, rules.getItemsForBaseAdapter(null).size());
    }

    @Test
    public void historyKeepsOneEntryPerConnectionWithItsDates() {
        int hostId = hostManager.saveHost(new Host("10.4.4.4", "web",
                new SshProperties(2222, null, null, null, new Identity("root", "secret", null, false))));
        // The history entries are made from the host as read back from storage.
        Host host = registry.getHostsDBAdapter().getApplicationModel(hostId);
        HistoryDBAdapter history = registry.getHistoryDBAdapter();
        HistoryDatesDBAdapter dates = registry.getHistoryDatesDBAdapter();
        // Two connections to the same host give one history row with two dated entries; the
        // unsaved other host gets its own row.
        dates.createItemByConnection(host);
        dates.createItemByConnection(host);
        Host other = new Host("10.5.5.5", "other", new SshProperties(null, null, null, null, new Identity("u", null, null, false)));
        dates.createItemByConnection(other);

        // other, recorded last, is listed first. The entry for web keeps the port and login,
        // password included, that the host had.
        List<UsedHost> used = dates.getItemsForBaseAdapter(history.getItemList(null), false);
        assertEquals(2, used.size());
        assertEquals("other", used.get(0).getTitle());
        UsedHost again = used.get(1);
        assertEquals("web", again.getTitle());
        assertEquals("10.4.4.4", again.getAddress());
        assertEquals("root", again.getSshProperties().getIdentityUsername());
        assertEquals("secret", again.getSshProperties().getIdentityPassword());
        assertEquals(Integer.valueOf(2222), again.getSshProperties().getRemotePort());
        // The dates are selected by a raw where clause on history_id; two dates belong to web's
        // row.
        assertEquals(2, dates.getItemList("history_id=" + again.getHistoryId()).size());

        // Removing the history row leaves other alone, both in the table and in the listing.
        history.removeItemByLocalId(again.getHistoryId());
        assertEquals(Collections.singletonList("other"), Store.column("history", "title", null));
        assertEquals(1, dates.getItemsForBaseAdapter(history.getItemList(null), false).size());
    }

    @Test
    public void shortcutTrainsAreKeptInTheirOrder() {
        ShortcutsTrainDBAdapter trains = registry.getShortcutsTrainDBAdapter();
        // With no trains stored the minimum order is 0; the zero delta makes the comparison exact.
        assertEquals(0, trains.getMinOrder(), 0);
        // Orders 0 and 100 are stored, then the minimum minus 100 gives -100 for the F1 train. The
        // listing is sorted by order, so it reads F1 (-100), Esc (0), then Up to Right (100).
        trains.add(new ShortcutsTrainDBModel(new String[]{"Esc", "Tab", "Ctrl", "Alt"}, 0));
        long second = trains.add(new ShortcutsTrainDBModel(new String[]{"Up", "Down", "Left", "Right"}, 100));
        // A new train goes in front, as the create dialog does it.
        trains.add(new ShortcutsTrainDBModel(new String[]{"F1", "F2", "F3", "F4"}, trains.getMinOrder() - 100));
        assertEquals(-100, trains.getMinOrder(), 0);
        List<ShortcutsTrainDBModel> listed = trains.getItemList(null);
        assertEquals("F1", listed.get(0).getShortcuts()[0]);
        assertEquals("Esc", listed.get(1).getShortcuts()[0]);
        assertEquals("Right", listed.get(2).getShortcuts()[3]);

        // Moving the Up train to -200 and removing the Esc train (index 1 above) leaves Up before
        // F1, and the minimum follows the edit.
        trains.editByLocalId(second, new ShortcutsTrainDBModel(new String[]{"Up", "Down", "Left", "Right"}, -200)
                .toContentValues());
        trains.removeItemByLocalId(listed.get(1).getId());
        listed = trains.getItemList(null);
        assertEquals(2, listed.size());
        assertEquals(Arrays.asList("Up", "F1"), Arrays.asList(listed.get(0).getShortcuts()[0], listed.get(1).getShortcuts()[0]));
        assertEquals(-200, trains.getMinOrder(), 0);
    }
}
