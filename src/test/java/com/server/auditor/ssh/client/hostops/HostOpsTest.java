/*
 * Checks host, group, identity and tag storage end to end. The managers write through the
 * registry's adapters, and the tests read rows back through HostsDBAdapter, the group property
 * resolvers and raw table counts from Store. setUp restarts the Store and fetches adapters again
 * before every test, so each test starts on empty tables. The cases cover saving, updating and
 * deleting hosts, and how a never-synced row (removed) differs from a synced one (kept with status
 * 2, its server id listed). They also cover inheritance of settings down a group chain, identity
 * sharing, and tag links that are dropped and then revived.
 */
package com.server.auditor.ssh.client.hostops;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.Store;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.fragments.groups.HostActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts, groups and tags as the editors store them: through HostManager, GroupManager and TagManager
 * on the database of the app's own content provider, read back through HostsDBAdapter (view host_app)
 * and the group resolvers the connector uses.
 */
@RunWith(RobolectricTestRunner.class)
public class HostOpsTest {

    /**
     * Set in setUp for every test; all three come from the same registry instance.
     */
    private AdapterRegistry registry;
    private HostManager hostManager;
    private HostsDBAdapter hosts;

    @Before
    public void setUp() throws Exception {
        // Must run first, so the registry below hands out adapters bound to the fresh database.
        Store.restart();
        registry = AdapterRegistry.getInstance();
        // getSyncCoordinator, given the registry's sync service helper, returns the HostManager
        // that saves, updates and deletes hosts here.
        hostManager = registry.getSyncCoordinator(registry.getSyncServiceHelper());
        hosts = registry.getHostsDBAdapter();
    }

    /**
     * Always uses the charset "UTF-8". A null port, color scheme, font size or identity leaves
     * that setting unset, so a group's value can fill it.
     */
    private static SshProperties ssh(Integer port, String colors, Integer fontSize, Identity identity) {
        return new SshProperties(port, colors, fontSize, "UTF-8", identity);
    }

    @Test
    public void hostWithSshAndTelnetIsSavedReadUpdatedAndDeleted() throws Exception {
        // Both SSH and Telnet properties are given, each with its own inline identity, so the host
        // reads back as ConnectionType.both_ssh_telnet.
        Host host = new Host("10.0.0.5", "web", ssh(2222, "monokai", 14, new Identity("root", "secret", null, false)),
                new TelnetProperties(null, null, null, null, 2323, new Identity("admin", "tpass", null, false)),
                null, null);
        // saveHost returns the new local id, which keys every read below.
        int id = hostManager.saveHost(host);

        // getApplicationModel rebuilds the Host with its configs and identities joined in.
        Host read = hosts.getApplicationModel(id);
        assertEquals("web", read.getTitle());
        assertEquals("10.0.0.5", read.getAddress());
        assertEquals(ConnectionType.both_ssh_telnet, read.getItem());
        assertEquals(Integer.valueOf(2222), read.getSshProperties().getRemotePort());
        assertEquals("monokai", read.getSshProperties().getColorScheme());
        assertEquals(Integer.valueOf(14), read.getSshProperties().getFontSize());
        assertEquals("root", read.getSshProperties().getIdentityUsername());
        assertEquals("secret", read.getSshProperties().getIdentityPassword());
        assertEquals(Integer.valueOf(2323), read.getTelnetProperties().getRemotePort());
        assertEquals("admin", read.getTelnetProperties().getIdentityUsername());
        // The hosts screen lists it.
        boolean listed = false;
        // The screen items mix hosts and groups, so each item is type-checked before its title is
        // read. The |= keeps listed true once any item has matched.
        for (Object item : Store.hostsScreenItems()) {
            listed |= item instanceof Host && "web".equals(((Host) item).getTitle());
        }
        assertTrue(listed);

        read.setTitle("web-2");
        read.getSshProperties().setRemotePort(2200);
        // setUsername changes the identity already attached. The asserts below show that the
        // username changes while the password stays.
        read.getSshProperties().setUsername("deploy");
        // updateHost returns true when the row was written.
        assertTrue(hostManager.updateHost(id, read));
        Host updated = hosts.getApplicationModel(id);
        assertEquals("web-2", updated.getTitle());
        assertEquals(Integer.valueOf(2200), updated.getSshProperties().getRemotePort());
        assertEquals("deploy", updated.getSshProperties().getIdentityUsername());
        assertEquals("secret", updated.getSshProperties().getIdentityPassword());
        // An update also stamps the host's interaction date.
        assertTrue(hosts.getItemByLocalId(id).getInteractionDate() != null);
        // There are still two identity rows (SSH and Telnet): the update edited the SSH identity
        // in place rather than adding one.
        assertEquals(2, Store.count("identity"));

        // Never synced: the host goes with its configs and the identities that only it used.
        hostManager.deleteHost(id);
        // A host without a server id is removed outright, so the lookup returns null.
        assertNull(hosts.getItemByLocalId(id));
        // A sum of zero means all three tables are empty.
        assertEquals(0, Store.count("ssh_config") + Store.count("telnet_config") + Store.count("identity"));
    }

    @Test
    public void localHostKeepsItsShellAndASyncedHostIsOnlyMarkedDeleted() {
        // The arguments are given as one string; the assert below shows they come back split on
        // spaces, "-l -i" becoming ["-l", "-i"].
        Host local = new Host("local", "shell",
                new LocalProperties(null, "dark", 12, "UTF-8", null, "/sdcard", "-l -i"));
        int localId = hostManager.saveHost(local);
        Host read = hosts.getApplicationModel(localId);
        // The type is derived from the properties given: LocalProperties yields
        // ConnectionType.local.
        assertEquals(ConnectionType.local, read.getItem());
        assertEquals("/sdcard", read.getLocalProperties().getWorkingDirectory());
        assertEquals(Arrays.asList("-l", "-i"), Arrays.asList(read.getLocalProperties().getArguments()));
        assertEquals(Integer.valueOf(12), read.getLocalProperties().getFontSize());

        int syncedId = hostManager.saveHost(new Host("10.0.0.6", "synced", ssh(22, null, null, null)));
        // These values put the row into the state a sync leaves behind: id_on_server 55 and status
        // 0.
        ContentValues fromServer = new ContentValues();
        fromServer.put("id_on_server", 55);
        fromServer.put("status", 0);
        // editByLocalId writes the given columns straight into the row.
        hosts.editByLocalId(syncedId, fromServer);

        hostManager.deleteHost(syncedId);
        // The synced host is not removed; its row stays with status 2.
        assertEquals(2, hosts.getItemByLocalId(syncedId).getStatus());
        // getDeletedRemoteId lists the server ids of rows marked deleted, here only 55.
        assertEquals(Collections.singletonList(55L), hosts.getDeletedRemoteId());
        // Rows with status 2 are left out of the adapter list, so only the local shell host
        // remains.
        assertEquals(1, hosts.getItemsForBaseAdapter().size());
        assertEquals("shell", hosts.getItemsForBaseAdapter().get(0).getTitle());
    }

    @Test
    public void groupSettingsReachTheirHostsAndDeletingAGroupDeletesWhatItHolds() {
        // Collects every id that GroupManager passes to onGroupSelected.
        final List<Long> selected = new ArrayList<>();
        GroupManager groups = new GroupManager(RuntimeEnvironment.getApplication(),
                new HostActionListener.GroupSelectionListener() {
                    @Override
                    public void onGroupSelected(Long id) {
                        selected.add(id);
                    }
                }, registry.getSyncServiceHelper());
        // The parent sets the SSH port, color scheme and identity, and a full Telnet config.
        GroupDBModel parent = new GroupDBModel("prod");
        parent.setSshConfig(ssh(2200, "solarized", null, new Identity("deploy", "pw", null, false)));
        parent.setTelnetConfig(new TelnetProperties(null, "dark", 11, null, 2323, null));
        long parentId = groups.save(parent);
        GroupDBModel child = new GroupDBModel("db");
        child.setParentGroupId(parentId);
        // The child overrides only the color scheme and the font size; its port and identity are
        // null, so they come from the parent.
        child.setSshConfig(ssh(null, "monokai", 16, null));
        long childId = groups.save(child);
        // The first save reports null and the second reports parentId, the same value as each
        // saved group's parent id.
        assertEquals(Arrays.asList(null, parentId), selected);
        // The host has no properties of its own, only the child group.
        int hostId = hostManager.saveHost(new Host("10.0.0.9", "db1", null, null, null, child));

        // Resolution walks up from the child: a value set on the child wins, and the parent fills
        // the rest. Port 2200 and user "deploy" come from the parent, while "monokai" and 16 come
        // from the child.
        SshProperties resolved = GroupSshPropertiesResolver.resolveSshProperties(childId);
        assertEquals(Integer.valueOf(2200), resolved.getRemotePort());
        assertEquals("monokai", resolved.getColorScheme());
        assertEquals(Integer.valueOf(16), resolved.getFontSize());
        assertEquals("deploy", resolved.getIdentityUsername());
        // The child has no Telnet config, so port 2323 comes entirely from the parent.
        assertEquals(Integer.valueOf(2323), GroupTelnetPropertiesResolver.resolveTelnetProperties(childId).getRemotePort());
        // attachSshProperties fills the host's SSH properties from its group chain, since the host
        // has none of its own.
        Host inGroup = GroupSshPropertiesResolver.attachSshProperties(hosts.getApplicationModel(hostId));
        assertEquals(childId, inGroup.getGroup().getIdInDatabase());
        assertEquals("deploy", inGroup.getSshProperties().getIdentityUsername());
        assertEquals(Integer.valueOf(2200), inGroup.getSshProperties().getRemotePort());

        // The group editor saves the child without its SSH section: the parent's values apply.
        GroupDBModel edited = new GroupDBModel("db");
        // Setting the existing id makes save update the child instead of inserting a new group.
        edited.setIdInDatabase(childId);
        edited.setParentGroupId(parentId);
        groups.save(edited);
        // Only the parent's ssh_config row is left; saving the child without SSH removed the
        // child's row.
        assertEquals(1, Store.count("ssh_config"));
        // With the child's config gone, the color scheme now resolves to the parent's "solarized".
        assertEquals("solarized", GroupSshPropertiesResolver.resolveSshProperties(childId).getColorScheme());

        // The hosts screen shows the group with the host nested in it.
        GroupDBModel shown = null;
        // Keeps the last group in the list. The assert shows this is the top-level "prod".
        for (Object item : Store.hostsScreenItems()) {
            shown = item instanceof GroupDBModel ? (GroupDBModel) item : shown;
        }
        assertEquals("prod", shown.getTitle());
        // The nested count includes hosts of subgroups, so the host in "db" is counted on "prod".
        assertEquals(1, shown.getCountAllNestedHosts());

        // confirmDelete only shows a confirmation; nothing is deleted until its positive button is
        // clicked.
        groups.confirmDelete(Collections.singletonList(registry.getGroupDBAdapter().getItemByLocalId(parentId)), null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted on the main looper before the tables are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the parent reaches the child group, its host, their configs and identities, so
        // every listed table is empty. The table name is the assertion message.
        for (String table : new String[]{"group_t", "hosts", "ssh_config", "telnet_config", "identity"}) {
            assertEquals(table, 0, Store.count(table));
        }
    }

    @Test
    public void aSharedIdentityOutlivesTheHostsThatUseItAndAHiddenOneGoesWithItsConfig() throws Exception {
        // Stored through the API adapter with a last argument of true, where the inline identities
        // use false. An identity saved this way outlives the hosts that use it.
        long opsId = registry.getIdentityApiAdapter().postItem(
                new IdentityDBModel("Ops", "ops", "pw", null, true));
        Identity ops = registry.getIdentityDBAdapter().getApplicationModel(opsId);
        int shared = hostManager.saveHost(new Host("10.0.1.1", "a", ssh(null, null, null, ops)));
        // "own" gets an inline identity, so two identity rows exist: Ops and root.
        int own = hostManager.saveHost(new Host("10.0.1.2", "b", ssh(null, null, null, new Identity("root", "x", null, false))));
        assertEquals(2, Store.count("identity"));
        assertEquals("Ops", hosts.getApplicationModel(shared).getSshProperties().getIdentity().getTitle());

        Host switched = hosts.getApplicationModel(own);
        switched.getSshProperties().setIdentity(ops);
        // Switching "own" to Ops drops its inline identity, leaving Ops as the only row.
        hostManager.updateHost(own, switched);
        assertEquals(Collections.singletonList("Ops"), Store.column("identity", "title", null));
        assertEquals("ops", hosts.getApplicationModel(own).getSshProperties().getIdentityUsername());

        Host noSsh = hosts.getApplicationModel(own);
        // applyProperties with null clears the SSH properties, so the update below removes the
        // host's ssh_config link.
        noSsh.applyProperties(ConnectionType.ssh, null);
        hostManager.updateHost(own, noSsh);
        assertNull(hosts.getItemByLocalId(own).getSshConfigId());
        // Deleting the shared host removes its ssh_config. The zero count also shows that the
        // config of "own" went with the update above, while Ops survives both.
        hostManager.deleteHost(shared);
        assertEquals(0, Store.count("ssh_config"));
        assertEquals(1, registry.getIdentityDBAdapter().getItemsForBaseAdapter().size());
    }

    @Test
    public void tagsAreAssignedAndDroppedAndASyncedLinkIsRevived() {
        int hostId = hostManager.saveHost(new Host("10.0.0.7", "tagged", ssh(null, null, null, null)));
        TagDBAdapter tags = registry.getTagDBAdapter();
        TagHostDBAdapter links = registry.getTagHostDBAdapter();
        // New labels create tags, and each is linked to the host. getTagsByHostId returns them in
        // the order they were assigned.
        TagManager.assignTags(hostId, Arrays.asList(new TagDBModel("web"), new TagDBModel("prod")));
        assertEquals(Arrays.asList("web", "prod"), tags.getTagsByHostId(hostId));

        TagDBModel web = tags.getDBItemByLabel("web");
        // getItem takes a raw where clause.
        TagHostDBModel webLink = links.getItem("tag_id=" + web.getIdInDatabase());
        ContentValues synced = new ContentValues();
        synced.put("id_on_server", 7);
        synced.put("status", 0);
        // Marks the web link as synced, with server id 7 and status 0.
        links.editByLocalId(webLink.getIdInDatabase(), synced);

        // Assigning a list without web drops that link. Because it was synced it is only marked
        // deleted, so its server id 7 is listed for deletion, and "eu" is created.
        TagManager.assignTags(hostId, Arrays.asList(tags.getDBItemByLabel("prod"), new TagDBModel("eu")));
        assertEquals(Arrays.asList("prod", "eu"), tags.getTagsByHostId(hostId));
        assertEquals(Collections.singletonList(7L), links.getDeletedRemoteId());
        // What the tags editor shows for the host.
        assertEquals(2, links.getItemList("host_id=" + hostId + " AND status!=2").size());

        // Assigning web again revives the same link row to status 0 instead of inserting one. The
        // count of 3 in tag_host shows no new row, and the count of 3 in tags shows no duplicate
        // tag.
        TagManager.assignTags(hostId, Arrays.asList(web, tags.getDBItemByLabel("prod"), tags.getDBItemByLabel("eu")));
        assertEquals(0, links.getItemByLocalId(webLink.getIdInDatabase()).getStatus());
        assertEquals(3, Store.count("tag_host"));
        assertEquals(3, Store.count("tags"));
        assertEquals(3, tags.getTagsByHostId(hostId).size());
    }
}
