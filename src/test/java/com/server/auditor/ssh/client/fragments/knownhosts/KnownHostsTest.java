/*
 * Checks the known hosts screen against a known hosts file written directly on disk, beside one
 * saved host titled box. The file holds three lines: one bracketed with the saved host's address
 * and port 2222, one for another name and one for a bare IPv6 address. The test reads rows through
 * the Screens helpers, opens the detail fragment and checks which action menu items each entry
 * offers. It then opens the host editor from an entry, and finally deletes a line and reads the
 * file back. Rows are found by HostEntry name through entry, so no check depends on row order.
 */
package com.server.auditor.ssh.client.fragments.knownhosts;

import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.editors.host.EditHostFragment;
import com.server.auditor.ssh.client.models.HostEntry;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KnownHostsTest {

    /**
     * Matches a grid item only when it is a HostEntry with exactly this name. For the bracketed
     * line the name is the bare address, without brackets or port, which is what the lookups by
     * address below rely on.
     */
    private static Predicate<Object> entry(String name) {
        return o -> o instanceof HostEntry && name.equals(((HostEntry) o).getName());
    }

    /**
     * Finds the named entry's row view in the activity's grid and returns the text of that row's
     * child view with the given id.
     */
    private static String row(SshNavigationDrawerActivity activity, String name, int id) {
        return Screens.text(Screens.row(Screens.grid(activity), entry(name)), id);
    }

    @Test
    public void knownHostsFileIsListedShownDeletedAndAddedToHosts() throws Exception {
        MainScreen.freshProcess();
        // The host is saved before the file is written and the screen is started, so the list can
        // link the first line to it.
        Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        File file = AdapterRegistry.getInstance().getKnownHostsFile();
        // Bracketed form with a port, built from the saved host's own address so that this entry
        // matches the host.
        String saved = "[" + Flow.sshHost(null).getAddress() + "]:2222 ssh-ed25519 AAAAC3savedkey";
        String ipv6 = "fe80::1 ssh-ed25519 AAAAC3v6key";
        // Files.write replaces any earlier content. It runs before MainScreen.start, so the screen
        // reads all three lines when it opens.
        Files.write(file.toPath(), Arrays.asList(saved, "other.example ssh-rsa AAAAB3otherkey", ipv6), StandardCharsets.UTF_8);
        MainScreen screen = MainScreen.start();
        SshNavigationDrawerActivity activity = screen.activity;
        screen.openFromDrawer(R.string.known_hosts_identities);

        // Each line is a row; an entry whose address a saved host has names that host
        String address = Flow.sshHost(null).getAddress();
        // Three lines give three rows. The linked entry's header joins the address and port, and
        // its footer carries the linked host's title.
        assertEquals(3, Screens.items(activity));
        assertEquals(address + ":2222", row(activity, address, R.id.header_text));
        assertEquals("box", row(activity, address, R.id.footer_text));
        assertEquals("other.example", row(activity, "other.example", R.id.header_text));

        // A tap shows the entry's details
        Screens.clickGrid(Screens.grid(activity), entry(address));
        View details = screen.content().getView();
        assertTrue(screen.content() instanceof KnownHostInfoFragment);
        assertEquals(address + ":2222", Screens.text(details, R.id.editForTitleOfKnownHost));
        assertEquals("AAAAC3savedkey", Screens.text(details, R.id.editForKnownHostKey));
        assertEquals("box", Screens.text(details, R.id.editHostsForKnownHost));
        // Back returns to the list. Idling drains the main looper so the fragment change finishes
        // before the next gesture.
        activity.onBackPressed();
        Screens.idle();

        // Only an entry no saved host has can be added to the hosts
        Screens.longClickGrid(Screens.grid(activity), entry(address));
        // With the entry a saved host already has selected, add to host is hidden.
        assertFalse(Screens.actionMenu(screen.content()).findItem(R.id.add_to_host).isVisible());
        // A second long press on the same entry toggles it off, so only other.example is selected
        // when add to host is chosen.
        Screens.longClickGrid(Screens.grid(activity), entry(address));
        Screens.longClickGrid(Screens.grid(activity), entry("other.example"));
        Screens.actionItem(screen.content(), R.id.add_to_host);
        assertTrue(screen.content() instanceof EditHostFragment);
        // The host editor opens with the entry's name filled in as its address.
        assertEquals("other.example", ((EditText) screen.content().getView().findViewById(R.id.host_edit_text)).getText().toString());
        activity.onBackPressed();
        Screens.idle();
        // A bare IPv6 address keeps its colons
        Screens.longClickGrid(Screens.grid(activity), entry("fe80::1"));
        Screens.actionItem(screen.content(), R.id.add_to_host);
        assertEquals("fe80::1", ((EditText) screen.content().getView().findViewById(R.id.host_edit_text)).getText().toString());
        activity.onBackPressed();
        Screens.idle();

        Screens.longClickGrid(Screens.grid(activity), entry("other.example"));
        Screens.actionItem(screen.content(), R.id.delete);
        // Deleting removes only that line from the file, the remaining lines keep their order and
        // text, and the grid drops to two rows.
        assertEquals(Arrays.asList(saved, ipv6), Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        assertEquals(2, Screens.items(activity));
    }
}
