/*
 * Tests port forwarding rules against a live SSH server whose host and port come from the ssh.host
 * and ssh.port test properties. The first test builds a local rule through the editor and the host
 * picker, then starts it from the list. It proves the tunnel works by reading the server banner
 * through the local port, then stops the rule again. The second test seeds a rule through the API
 * adapter and walks the editor's validation, a type change and deletion. Each test stores its Flow
 * in the field so closeSessions can close its sessions afterwards, whatever the outcome.
 */
package com.server.auditor.ssh.client.fragments.portforward;

import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.EditText;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;

import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PortForwardRulesTest {

    /**
     * Reports whether a connection to the local port reaches an SSH server. It reads once into a
     * four-byte buffer with a three second timeout and expects the SSH- prefix an SSH server sends
     * first. Any failure gives false, whether a refused connection, a timeout or a read of fewer
     * than four bytes. The stop check below waits for exactly that false.
     */
    private static boolean forwards(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(3000);
            byte[] banner = new byte[4];
            InputStream in = socket.getInputStream();
            return in.read(banner) == 4 && new String(banner, "US-ASCII").equals("SSH-");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Destination host and port written into the rules, read from the ssh.host and ssh.port test
     * properties.
     */
    private static final String HOST = TestSupport.prop("ssh.host");
    private static final int PORT = TestSupport.intProp("ssh.port");

    private Flow flow;

    /**
     * Runs after each test even when it fails. Both tests assign flow as their first step.
     */
    @After
    public void closeSessions() {
        flow.close();
    }

    @Test
    public void ruleIsCreatedWithTheHostPickerThenStartedAndStoppedFromTheList() throws Exception {
        flow = new Flow(null);
        // The saved host's local id is what the stored rule must point at once the host is picked.
        long hostId = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false))).getLocalId();
        // A free local port, so the forward does not collide with anything already listening.
        int localPort = Flow.freePort();
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.port_forwarding);
        Screens.click(activity.findViewById(R.id.floating_action_button));
        View editor = Screens.current(activity).getView();
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);

        // The host picker replaces the editor, and picking box returns to a new editor view
        // showing the choice. That is why the editor view is looked up again below.
        Screens.click(editor.findViewById(R.id.host_picker_root));
        assertTrue(Screens.current(activity) instanceof HostListFragment);
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof Host && "box".equals(((Host) o).getTitle()));
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);
        editor = Screens.current(activity).getView();
        assertEquals("box", Screens.text(editor, R.id.hostTextView));

        ((EditText) editor.findViewById(R.id.editForLPort)).setText(String.valueOf(localPort));
        ((EditText) editor.findViewById(R.id.editForHost)).setText(HOST);
        ((EditText) editor.findViewById(R.id.editForRPort)).setText(String.valueOf(PORT));
        // Saving with the three fields set stores one rule and returns to the list.
        flow.screen.menu(R.id.save);

        assertTrue(Screens.current(activity) instanceof PortForwardFragment);
        List<RuleDBModel> rules = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, rules.size());
        RuleDBModel rule = rules.get(0);
        assertEquals(hostId, rule.getHostId());
        // The spinner was left untouched, so the rule is stored as a local rule.
        assertEquals("Local Rule", rule.getType());
        assertEquals(localPort, rule.getLocalPort());
        assertEquals(PORT, rule.getRemotePort());
        View row = Screens.row(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        // The header joins the user, the host title and the remote port. The footer renders the
        // rule in -L form, with the local port bound to 127.0.0.1.
        assertEquals(Flow.USER + "@box:" + PORT, Screens.text(row, R.id.header_text));
        assertEquals("-L 127.0.0.1:" + localPort + ":" + HOST + ":" + PORT, Screens.text(row, R.id.footer_text));

        // A tap on the rule starts it; the list then shows it as active.
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        // Starting the rule connects to the saved host, which first asks to accept the host key.
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        // The forward is up once the local port answers with an SSH banner, which means the
        // destination is reached through the tunnel.
        UiSupport.await("rule forwarding", 20000, () -> forwards(localPort));
        // The item is found again by predicate on each poll, since the list can rebuild after the
        // rule starts.
        UiSupport.await("rule shown active", 5000, () -> ((PFRuleViewItem) Screens.grid(activity).getAdapter()
                .getItem(Screens.gridPosition(Screens.grid(activity), o -> o instanceof PFRuleViewItem))).isActive());

        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        Screens.actionItem(Screens.current(activity), R.id.close);
        // The rule counts as stopped only when the session manager reports no running rules and
        // the local port no longer answers with a banner.
        UiSupport.await("rule stopped", 10000, () -> SessionManager.getInstance().getRunningRuleIds().isEmpty()
                && !forwards(localPort));
    }

    @Test
    public void editorRefusesMissingHostAndBadPortThenEditsAndListDeletes() throws Exception {
        flow = new Flow(null);
        long hostId = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false))).getLocalId();
        // Seeds a local rule on the saved host, from local port 18080 to db:5432, before the list
        // opens.
        AdapterRegistry.getInstance().getPFApiAdapter().postItem(new RuleDBModel(hostId, "Local Rule", "", 18080, "db", 5432));
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.port_forwarding);

        // A new rule without a chosen host is refused
        Screens.click(activity.findViewById(R.id.floating_action_button));
        // With no host chosen, save shows the incorrect host toast and the editor stays open.
        flow.screen.menu(R.id.save);
        assertEquals(activity.getString(R.string.toast_incorrect_chosen_host), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);
        activity.onBackPressed();
        Screens.idle();

        // One inactive rule selected: edit and connect are offered, close is not
        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        Menu menu = Screens.actionMenu(Screens.current(activity));
        assertTrue(menu.findItem(R.id.connect).isVisible());
        assertFalse(menu.findItem(R.id.close).isVisible());
        Screens.actionItem(Screens.current(activity), R.id.edit);
        View editor = Screens.current(activity).getView();
        assertEquals("18080", Screens.text(editor, R.id.editForLPort));
        assertEquals("db", Screens.text(editor, R.id.editForHost));
        assertEquals("box", Screens.text(editor, R.id.hostTextView));

        ((Spinner) editor.findViewById(R.id.choose_type_pf)).setSelection(1);
        MaterialEditText port = (MaterialEditText) editor.findViewById(R.id.editForLPort);
        // Both 70000 and 99999999999 get the incorrect port error and keep the editor open. The
        // second value is beyond the int range, so it checks a number that cannot even be parsed
        // as an int.
        port.setText("70000");
        flow.screen.menu(R.id.save);
        assertEquals(activity.getString(R.string.error_incorrect_port), port.getError().toString());
        port.setText("99999999999");
        flow.screen.menu(R.id.save);
        assertEquals(activity.getString(R.string.error_incorrect_port), port.getError().toString());
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);
        port.setText("2022");
        // 2022 is accepted. The save updates the seeded rule in place, keeping its remote host and
        // port, and the footer switches to -R form.
        flow.screen.menu(R.id.save);

        RuleDBModel rule = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted().get(0);
        assertEquals("Remote Rule", rule.getType());
        assertEquals(2022, rule.getLocalPort());
        assertEquals(5432, rule.getRemotePort());
        assertEquals("-R 127.0.0.1:2022:db:5432", Screens.text(Screens.row(Screens.grid(activity), o -> o instanceof PFRuleViewItem), R.id.footer_text));

        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        Screens.actionItem(Screens.current(activity), R.id.delete);
        // Delete empties both the not-deleted rule list and the grid.
        assertTrue(AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertEquals(0, Screens.items(activity));
    }
}
