/*
 * Exercises the history screen through a Flow, which owns the main screen and steps through
 * connection prompts. The first test seeds one history date row for a saved SSH host, then opens
 * its details, reconnects from them, connects again from the list's contextual bar and deletes the
 * entry. Along the way it checks that all connections to one host collapse into one entry with a
 * count. The second test checks that two connections to one local shell without a working
 * directory also form a single entry.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** History: the list, an entry's details, connecting again from both, deleting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    /**
     * Closes every session and waits up to 10 seconds until no session id is left, then lets the
     * UI settle through Screens.idle so the list reflects the change before the next step.
     */
    private static void closeAll() throws Exception {
        SessionManager.getInstance().closeAllSessions();
        UiSupport.await("sessions closed", 10000, () -> SessionManager.getInstance().getSessionIds().isEmpty());
        Screens.idle();
    }

    @Test
    public void historyListDetailsConnectAgainAndDelete() throws Exception {
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        // The row a connection to the host writes
        AdapterRegistry.getInstance().getHistoryDatesDBAdapter().createItemByConnection(host);
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.history_title);
        // The history list loads asynchronously, so the test polls until it holds one item.
        UiSupport.await("history loaded", 5000, () -> Screens.items(activity) == 1);
        View row = Screens.row(Screens.grid(activity), o -> o instanceof UsedHost);
        assertEquals("box", Screens.text(row, R.id.header_text));

        // A tap shows the details: address, port, user, the password masked letter by letter
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        assertTrue(flow.screen.content() instanceof ConnectionDetailsFragment);
        View details = flow.screen.content().getView();
        assertEquals(host.getAddress(), Screens.text(details, R.id.host_address));
        assertEquals(TestSupport.prop("ssh.port"), Screens.text(details, R.id.host_port));
        assertEquals(Flow.USER, Screens.text(details, R.id.username));
        // Only the length of the shown password is compared, the text being masked.
        assertEquals(Flow.PASSWORD.length(), Screens.text(details, R.id.password).length());
        assertEquals("ssh", Screens.text(details, R.id.protocol_type));

        // Reconnect from the details: once connected they close
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Screens.click(toolbar.getMenu().findItem(R.id.reconnect).getActionView());
        // flow.next reports the next prompt or outcome: a yes/no prompt comes first, answered with
        // the positive button, then success.
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_success", flow.next());
        // Once connected, the details screen closes back to the history list, with exactly one
        // session open.
        UiSupport.await("details closed", 20000, () -> flow.screen.content() instanceof HistoryFragment);
        assertEquals(1, SessionManager.getInstance().getSessionIds().size());
        closeAll();

        // Connect again from the list's contextual bar (the host key is known now)
        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        // The connect item of the action mode that the long click started.
        Screens.actionItem(flow.screen.content(), R.id.connect);
        // Waits for the used host's session to report connected, not just for the session to
        // exist.
        UiSupport.await("connected again", 20000, () -> SessionManager.getInstance().getUsedHosts().size() == 1
                && SessionManager.getInstance().getSession(SessionManager.getInstance().getUsedHosts().get(0).getItemId()).isConnected());
        closeAll();
        // One entry for the host, counting its three connections
        row = Screens.row(Screens.grid(activity), o -> o instanceof UsedHost);
        assertEquals(1, Screens.items(activity));
        // The count is three: the seeded row plus the two real connections, shown through the
        // recent_f format in the footer.
        assertEquals(String.format(activity.getString(R.string.recent_f), 3), Screens.text(row, R.id.footer_text));

        // Delete from the details, confirmed
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        flow.screen.menu(R.id.delete);
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        // After confirming, the screen is back on the list and the history table is empty at once,
        // while the list's own reload is awaited below.
        assertTrue(flow.screen.content() instanceof HistoryFragment);
        assertTrue(AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null).isEmpty());
        UiSupport.await("list emptied", 5000, () -> Screens.items(activity) == 0);
    }

    @Test
    public void twoConnectionsToALocalShellWithoutPathAreOneEntry() throws Exception {
        flow = new Flow(null);
        // The rows two connections to a local shell that has no working directory write
        Host shell = new Host("localhost", "shell", new LocalProperties());
        // Two rows for the same shell; with no working directory they still merge into one entry
        // that counts two.
        AdapterRegistry.getInstance().getHistoryDatesDBAdapter().createItemByConnection(shell);
        AdapterRegistry.getInstance().getHistoryDatesDBAdapter().createItemByConnection(shell);
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.history_title);
        UiSupport.await("history loaded", 5000, () -> Screens.items(activity) == 1);
        View row = Screens.row(Screens.grid(activity), o -> o instanceof UsedHost);
        assertEquals(String.format(activity.getString(R.string.recent_f), 2), Screens.text(row, R.id.footer_text));
    }
}
