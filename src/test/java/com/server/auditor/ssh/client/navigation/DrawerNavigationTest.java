/*
 * Tests of the navigation drawer activity, each driven through MainScreen. Every test starts from
 * reset singletons and closes open sessions afterwards. The drawer test picks each entry and
 * checks that the entry object itself becomes the content fragment, then restarts to see the last
 * screen restored. Other tests deliver intents with actions, key files and ssh URLs, then check
 * the screen shown, the started import activity, the toasts and the rows the host, group, tag and
 * history adapters hold.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Gravity;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.connections.ConnectionsFragment;
import com.server.auditor.ssh.client.fragments.dialogs.PurchaseDialogFragment;
import com.server.auditor.ssh.client.fragments.groups.BaseListFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityListFragment;
import com.server.auditor.ssh.client.fragments.portforward.PortForwardFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer, the screen restored on the next start and the intents it handles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerNavigationTest {

    @Before
    public void newProcess() {
        // Runs before each test so that each singleton binds to the Application Robolectric made
        // for that test.
        MainScreen.freshProcess();
    }

    @After
    public void closeSessions() {
        // freshProcess drops the SessionManager instance in the next test, so sessions opened here
        // are closed while this instance is still reachable.
        SessionManager.getInstance().closeAllSessions();
    }

    @Test
    public void eachDrawerEntryOpensItsScreenAndTheLastOneComesBackOnTheNextStart() {
        MainScreen screen = MainScreen.start();
        // With nothing restored, the first content fragment is the hosts list.
        assertTrue(screen.content() instanceof BaseListFragment);
        int entries = 0;
        for (int i = 0; i < screen.drawerList().getCount(); i++) {
            Object item = screen.drawerList().getItemAtPosition(i);
            // Only items that provide a title and icon are drawer entries, and only those are
            // picked and counted.
            if (item instanceof TitleIconProvider) {
                screen.openFromDrawer(((TitleIconProvider) item).getTitleRes());
                assertFalse(screen.drawer().isDrawerOpen(Gravity.START));
                // The drawer's item objects are the fragments themselves, so identity comparison
                // shows that the picked entry is the content.
                assertTrue(item + " shown", screen.content() == item);
                entries++;
            }
        }
        // Exactly eight drawer entries are expected.
        assertEquals(8, entries);

        screen.openFromDrawer(R.string.ssh_identities);
        // Destroying the activity and starting a new one stands in for the next start. Identities
        // was the last screen opened, so it must come back.
        screen.controller.pause().stop().destroy();
        MainScreen again = MainScreen.start();
        assertTrue(again.content() instanceof IdentityListFragment);
    }

    @Test
    public void intentsChooseTheScreenOrOpenPro() {
        MainScreen screen = MainScreen.start();
        // Each deliver pauses the activity, hands it the intent, resumes it and runs frames before
        // the check.
        screen.deliver(new Intent("VIEW_PORT_FORWARDING"));
        assertTrue(screen.content() instanceof PortForwardFragment);

        // Terminals is stored but shown only while a connection is open: with none, the hosts list opens.
        screen.deliver(new Intent("VIEW_CONNECTIONS"));
        assertTrue(screen.content() instanceof BaseListFragment);

        // This action adds the purchase dialog under the "dialog_purchase" tag rather than
        // changing the content.
        screen.deliver(new Intent("action_open_pro"));
        Fragment dialog = screen.activity.getSupportFragmentManager().findFragmentByTag("dialog_purchase");
        assertTrue(dialog instanceof PurchaseDialogFragment && dialog.isAdded());
    }

    @Test
    public void viewingAKeyFileOpensTheImportAndAnythingElseIsRefused() throws Exception {
        // A 2048-bit RSA private key is written to a temporary file and opened through a file URI,
        // as a file viewer would open it.
        File key = new File(System.getProperty("java.io.tmpdir"), "drawer-test-key");
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        pair.writePrivateKey(key.getAbsolutePath());
        MainScreen screen = MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(key)));
        // The import is started for a result, so it is read from the shadow's list of activities
        // started for result.
        Intent started = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(SshKeyManagerChangeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("import", started.getAction());
        // The parsed key travels to the import screen as the "ssh_key_extra" parcelable.
        assertNotNull(started.getParcelableExtra("ssh_key_extra"));
        screen.controller.pause().stop().destroy();

        File notAKey = new File(System.getProperty("java.io.tmpdir"), "drawer-test-not-a-key");
        // A file whose only content is "hello" must be refused with the import failure toast.
        try (FileWriter writer = new FileWriter(notAKey)) {
            writer.write("hello");
        }
        screen = MainScreen.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notAKey)));
        assertEquals(screen.activity.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        screen.controller.pause().stop().destroy();

        // ACTION_VIEW with no data at all gives the open-file failure toast instead.
        screen = MainScreen.start(new Intent(Intent.ACTION_VIEW));
        assertEquals(screen.activity.getString(R.string.open_file_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewingAHostUrlSavesTheHostOnceInItsGroupAndConnectsAsConnectToHostDoes() {
        String port = System.getProperty("ssh.port", "2222");
        Uri url = Uri.parse("ssh://" + System.getProperty("ssh.user", "sshtest") + "@"
                + System.getProperty("ssh.host", "127.0.0.1") + ":" + port);
        // The same ssh URL, with a group name extra, is viewed in two separate starts. The second
        // start uses a copy of the intent.
        Intent view = new Intent(Intent.ACTION_VIEW, url).putExtra("com.serverauditor.groupname", "Imported");
        MainScreen screen = MainScreen.start(view);
        screen.controller.pause().stop().destroy();
        screen = MainScreen.start(new Intent(view));

        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        // Two views of one URL must still leave a single host.
        assertEquals(1, hosts.size());
        Host host = hosts.get(0);
        assertEquals(System.getProperty("ssh.host", "127.0.0.1"), host.getAddress());
        // The port in the URL becomes the host's remote SSH port.
        assertEquals(Integer.valueOf(port), host.getSshProperties().getRemotePort());
        GroupDBModel group = host.getGroup();
        assertEquals("Imported", group.getTitle());
        assertEquals(1, AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted().size());
        assertEquals(1, AdapterRegistry.getInstance().getTagDBAdapter().getItemList(null).size());
        // Each of the two views adds a history date, giving 2.
        assertEquals(2, AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemList(null).size());

        // An unknown host id connects nothing; a stored one connects and the terminals screen comes up.
        screen.deliver(new Intent("action_connect_to_host").putExtra("host_item", 99L));
        // Id 99 matches no stored host, so the history count stays at 2.
        assertEquals(2, AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemList(null).size());
        screen.deliver(new Intent("action_connect_to_host").putExtra("host_item", host.getLocalId()));
        // Connecting to the stored host adds a third history date and brings up the terminals
        // screen.
        assertEquals(3, AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemList(null).size());
        assertTrue(screen.content() instanceof ConnectionsFragment);
    }
}
