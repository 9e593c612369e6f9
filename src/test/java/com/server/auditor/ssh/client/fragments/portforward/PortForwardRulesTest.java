package com.server.auditor.ssh.client.fragments.portforward;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PortForwardRulesTest {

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

    @Test
    public void ruleIsCreatedWithTheHostPickerThenStartedAndStoppedFromTheList() throws Exception {
        long hostId = Screens.saveSshHost("box");
        int localPort;
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        SshNavigationDrawerActivity activity = Screens.start();
        Screens.openDrawerItem(activity, R.string.port_forwarding);
        Screens.click(activity.findViewById(R.id.floating_action_button));
        View editor = Screens.current(activity).getView();
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);

        Screens.click(editor.findViewById(R.id.host_picker_root));
        assertTrue(Screens.current(activity) instanceof HostListFragment);
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof Host && "box".equals(((Host) o).getName()));
        assertTrue(Screens.current(activity) instanceof PortForwardingCreateFragment);
        editor = Screens.current(activity).getView();
        assertEquals("box", ((TextView) editor.findViewById(R.id.hostTextView)).getText().toString());

        ((EditText) editor.findViewById(R.id.editForLPort)).setText(String.valueOf(localPort));
        ((EditText) editor.findViewById(R.id.editForHost)).setText(Screens.SSH_HOST);
        ((EditText) editor.findViewById(R.id.editForRPort)).setText(String.valueOf(Screens.SSH_PORT));
        Screens.clickMenu(activity, R.id.save);

        assertTrue(Screens.current(activity) instanceof PortForwardFragment);
        List<RuleDBModel> rules = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, rules.size());
        RuleDBModel rule = rules.get(0);
        assertEquals(hostId, rule.getHostId());
        assertEquals("Local Rule", rule.getType());
        assertEquals(localPort, rule.getLocalPort());
        assertEquals(Screens.SSH_PORT, rule.getRemotePort());
        View row = Screens.grid(activity).getChildAt(Screens.gridPosition(Screens.grid(activity), o -> o instanceof PFRuleViewItem));
        assertEquals(Screens.SSH_USER + "@box:" + Screens.SSH_PORT, ((TextView) row.findViewById(R.id.header_text)).getText().toString());
        assertEquals("-L 127.0.0.1:" + localPort + ":" + Screens.SSH_HOST + ":" + Screens.SSH_PORT,
                ((TextView) row.findViewById(R.id.footer_text)).getText().toString());

        // A tap on the rule starts it; the list then shows it as active.
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        Screens.waitFor("rule forwarding", 20000, () -> forwards(localPort));
        Screens.waitFor("rule shown active", 5000, () -> ((PFRuleViewItem) Screens.grid(activity).getAdapter()
                .getItem(Screens.gridPosition(Screens.grid(activity), o -> o instanceof PFRuleViewItem))).isActive());

        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof PFRuleViewItem);
        Screens.actionItem(Screens.current(activity), R.id.close);
        Screens.waitFor("rule stopped", 10000, () -> SessionManager.getInstance().getRunningRuleIds().isEmpty()
                && !forwards(localPort));
    }
}

