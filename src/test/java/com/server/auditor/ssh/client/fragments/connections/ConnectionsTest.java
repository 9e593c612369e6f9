/*
 * Drives SSH sessions from connect to close through Flow, which supplies a saved host, the main
 * screen and the stream of connection events. The active connections screen is checked against
 * SessionManager's session ids. The id returned by SshConnector.connect is the number the list
 * items carry as item id and the terminal intent carries as its history extra. Every step that
 * opens or closes sessions waits with UiSupport.await until the session count and the shown item
 * count agree.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Active connections: list and grid with previews, open, reconnect, close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionsTest {

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    private void reconnectFromList(AbsListView grid, int sessions) throws Exception {
        // The long press opens the contextual bar, whose connect item starts another session. The
        // wait of up to 20 seconds needs both the session count and the screen's item count to
        // reach the expected number.
        Screens.longClickGrid(grid, o -> o instanceof UsedHost);
        Screens.actionItem(flow.screen.content(), R.id.connect);
        UiSupport.await(sessions + " sessions", 20000, () -> SessionManager.getInstance().getSessionIds().size() == sessions
                && Screens.items(flow.screen.activity) == sessions);
    }

    @Test
    public void activeConnectionsAsListAndGridOpenedReconnectedAndClosed() throws Exception {
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        SshNavigationDrawerActivity activity = flow.screen.activity;
        int first = SshConnector.connect(activity, host);
        // Flow reports the connection's events by name, in order; the yes/no prompt is answered
        // with its positive button before success is reported.
        assertEquals("show_connection_logs", flow.next());
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_success", flow.next());
        flow.awaitTerminal(first);

        // The list shows the session: the host's alias and the protocol
        flow.screen.openFromDrawer(R.string.connections_fragment);
        // The flipper's first child is the list and its second the grid.
        ViewFlipper flipper = (ViewFlipper) flow.screen.content().getView().findViewById(R.id.view_mode_flipper);
        assertEquals(0, flipper.getDisplayedChild());
        // The sticky-header list wraps a plain list, which the Screens helpers need for positions
        // and rows.
        AbsListView list = ((StickyListHeadersListView) flipper.findViewById(R.id.listView)).getWrappedList();
        assertEquals("box", Screens.text(Screens.row(list, o -> o instanceof UsedHost), R.id.header_text));
        assertEquals("ssh", Screens.text(Screens.row(list, o -> o instanceof UsedHost), R.id.footer_text));

        // The grid shows a preview of the terminal; the mode is kept for the next visit
        flow.screen.menu(R.id.change_view);
        // Leaving for history and coming back still shows the grid, so the chosen mode outlives
        // the fragment.
        flow.screen.openFromDrawer(R.string.history_title);
        flow.screen.openFromDrawer(R.string.connections_fragment);
        flipper = (ViewFlipper) flow.screen.content().getView().findViewById(R.id.view_mode_flipper);
        assertEquals(1, flipper.getDisplayedChild());
        AbsListView grid = (AbsListView) flipper.findViewById(R.id.gridView);
        // In the grid, the session's row carries a visible preview image with a drawable.
        ImageView preview = (ImageView) Screens.row(grid, o -> o instanceof UsedHost).findViewById(R.id.preview_image);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());

        // A tap opens the session's terminal
        Screens.clickGrid(grid, o -> o instanceof UsedHost);
        // The started activity is the terminal, given the session id as a long extra.
        Intent terminal = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TerminalActivity.class.getName(), terminal.getComponent().getClassName());
        assertEquals(first, terminal.getLongExtra("parameter_history", 0));

        // Connect again from the contextual bar, then close the first session with its button
        reconnectFromList(grid, 2);
        // The first session's row is found by its item id, and the close button on it must end
        // that session, leaving one.
        Screens.click(Screens.row(grid, o -> o instanceof UsedHost && ((UsedHost) o).getItemId() == first).findViewById(R.id.button_close));
        UiSupport.await("first closed", 10000, () -> !SessionManager.getInstance().getSessionIds().contains(first)
                && Screens.items(activity) == 1);

        // Two sessions chosen by long presses are closed together
        reconnectFromList(grid, 2);
        // Long-pressing each session's row checks it, so both are chosen before delete closes them
        // together; the lambda captures each id from the loop.
        for (int id : SessionManager.getInstance().getSessionIds()) {
            Screens.longClickGrid(grid, o -> o instanceof UsedHost && ((UsedHost) o).getItemId() == id);
        }
        assertEquals(2, grid.getCheckedItemCount());
        Screens.actionItem(flow.screen.content(), R.id.delete);
        UiSupport.await("all closed", 10000, () -> SessionManager.getInstance().getSessionIds().isEmpty()
                && Screens.items(activity) == 0);
    }
}
