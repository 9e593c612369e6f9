/*
 * Tests the quick connect screen, which has a text field for an ssh or telnet command, a
 * suggestions list from saved hosts and connection history, and a connect button. The button is
 * enabled only for a complete command. open reaches the screen from the connections page and waits
 * for the first suggestions. The small accessors look views up in whatever fragment is current, so
 * they stay valid after every screen change. The first test connects to the live server named by
 * the ssh.host and ssh.port properties; the second only checks the history record each command
 * form leaves.
 */
package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Quick connect: commands typed in, suggestions from the hosts and the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickConnectTest {

    /**
     * The command expected for the saved host, user@host -p port, which is also what a long press
     * copies into the field.
     */
    private static final String SSH = String.format("ssh %s@%s -p %s", Flow.USER, TestSupport.prop("ssh.host"),
            TestSupport.prop("ssh.port"));

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    /** Opens quick connect with the button of the connections screen. */
    private void open() throws Exception {
        flow.screen.openFromDrawer(R.string.connections_fragment);
        Screens.click(flow.screen.activity.findViewById(R.id.floating_action_button));
        assertTrue(flow.screen.content() instanceof QuickConnectFragment);
        // Suggestions are not present at once, so this polls for up to five seconds until the
        // adapter has its first row.
        UiSupport.await("suggestions loaded", 5000, () -> list().getAdapter().getCount() > 0);
    }

    private AbsListView list() {
        // The sticky headers view wraps a plain list. The wrapped list is the one the adapter
        // reads and the Screens helpers click.
        return ((StickyListHeadersListView) flow.screen.content().getView().findViewById(R.id.listView)).getWrappedList();
    }

    private EditText field() {
        return (EditText) flow.screen.content().getView().findViewById(R.id.quick_connect_edit_text);
    }

    private View connect() {
        return flow.screen.content().getView().findViewById(R.id.buttonConnect);
    }

    /** What the list shows: each row's title and section. */
    private List<String> rows() {
        // Drains the main looper first, so filtering started by setText has been applied before
        // the rows are counted.
        Screens.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            ConnectionListItem item = (ConnectionListItem) list().getAdapter().getItem(i);
            // Joins each row's title, fetched with a null argument, and its section name resolved
            // from a string id, for example box / Suggestions.
            rows.add(item.getTitle(null) + " / " + flow.screen.activity.getString(item.getSectionId()));
        }
        return rows;
    }

    @Test
    public void typedSshCommandConnectsAndHostsAndHistoryAreSuggested() throws Exception {
        flow = new Flow(null);
        Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        open();
        // Before typing: the last hosts and the local terminal
        assertEquals(List.of("box / Last hosts", "Local Terminal / Other"), rows());
        // An empty field leaves connect disabled.
        assertFalse(connect().isEnabled());

        // Typing filters the hosts; a long press puts the host's command into the field
        field().setText("bo");
        assertEquals(List.of("box / Suggestions"), rows());
        // A long press on the only suggestion fills the field with the host's full ssh command,
        // which enables connect.
        Screens.longClickGrid(list(), o -> o instanceof ConnectionListItem);
        assertEquals(SSH, field().getText().toString());
        assertTrue(connect().isEnabled());

        // The command typed in connects: the host key is accepted, the password typed
        field().setText(SSH);
        Screens.click(connect());
        // The prompts arrive in this order: host key confirmation, the keyboard-interactive
        // password, then success.
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_prompt_keyboard_interactive", flow.next());
        Flow.answer(Flow.PASSWORD, false);
        assertEquals("action_success", flow.next());
        UiSupport.await("quick connect closed", 20000, () -> !(flow.screen.content() instanceof QuickConnectFragment));
        UsedHost session = SessionManager.getInstance().getUsedHosts().get(0);
        // The used host has a null local id, so it is not tied to the saved host; its port and
        // user come from the typed command.
        assertNull(session.getLocalId());
        assertEquals(TestSupport.intProp("ssh.port"), (int) session.getSshProperties().getRemotePort());
        assertEquals(Flow.USER, session.getSshProperties().getIdentityUsername());

        // Next time the connection is suggested from the history, beside the saved host
        open();
        field().setText(Flow.USER);
        assertEquals("box / Suggestions", rows().get(0));
        // The second row is the history entry left by the earlier connection, and it rebuilds the
        // same command.
        ConnectionListItem used = (ConnectionListItem) list().getAdapter().getItem(1);
        assertTrue(used.getConnection() instanceof UsedHost);
        assertEquals(SSH, used.getCommand());
    }

    @Test
    public void commandFormsGiveTheirProtocolPortAndUser() throws Exception {
        flow = new Flow(null);
        open();
        // None of these forms is accepted, so connect stays disabled; each command doubles as the
        // assertion message.
        for (String incomplete : new String[]{"telnet ", "ssh ", "ssh -p 22 host", "telnet -x user host"}) {
            field().setText(incomplete);
            assertFalse(incomplete, connect().isEnabled());
        }
        // Each row gives a command, then the connection type, port and user name its history
        // record must carry. Without a port, ssh falls back to 22 and telnet to 23. ssh takes its
        // port after a colon, telnet takes it as a word after the host, and telnet takes its user
        // from -l.
        String[][] forms = {
                {"ssh nohost.invalid", "ssh", "22", ""},
                {"ssh root@nohost.invalid:2200", "ssh", "2200", "root"},
                {"telnet nohost.invalid", "telnet", "23", ""},
                {"telnet nohost.invalid 2300", "telnet", "2300", ""},
                {"telnet -l root nohost.invalid", "telnet", "23", "root"},
        };
        for (String[] form : forms) {
            field().setText(form[0]);
            Screens.click(connect());
            // Clicking connect records the attempt in the history, which is read back as the
            // adapter's last item; the connection itself is not awaited.
            HistoryDBModel record = AdapterRegistry.getInstance().getHistoryDBAdapter().getLastItem();
            assertEquals(form[0], form[1], record.getConnectionType());
            assertEquals(form[0], "nohost.invalid", record.getHost());
            assertEquals(form[0], Integer.valueOf(form[2]), record.getPort());
            assertEquals(form[0], form[3], record.getUserName());
        }
    }
}
