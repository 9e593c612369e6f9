/*
 * Opens a terminal for the saved host, then the SFTP side panel inside that terminal activity. The
 * test checks that the panel's first pane is fixed to the terminal's host while its second pane is
 * local. The header menu's put entry writes the current remote path into the terminal's display.
 * The selection bar's layout inside the terminal is also checked. The app's connection prompt is
 * answered through `SftpScreen`, and the terminal activity is built from the intent the app
 * started.
 */
package com.server.auditor.ssh.client.sftp;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal's side panel (SftpPanelFragment), where it differs from the drawer's SFTP screen: its first pane
 * is the terminal's own host, fixed, and its header menu puts a path into that terminal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SftpPanelTest {

    /**
     * Fresh per test; `close` also ends the terminal session this test opens.
     */
    private SftpScreen screen;

    @Before
    public void open() throws Exception {
        screen = SftpScreen.open();
    }

    @After
    public void close() throws Exception {
        screen.close();
    }

    @Test
    public void firstPaneIsTheTerminalsHostAndPutsAPathIntoTheTerminal() throws Exception {
        screen.put(screen.remote + "/note.txt", "n");
        // Returns the id under which the terminal session is kept; it is used later to read the
        // display.
        int sessionId = SshConnector.connectSilently(screen.activity,
                AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(screen.hostId));
        screen.acceptHostKey();
        // Waits for the intent that the connection started, so the activity can be built from it.
        Intent intent = screen.awaitStarted("TerminalActivity");
        TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, intent).setup().get();
        shadowOf(terminal).clickMenuItem(R.id.side_panel_sftp);
        // Lets the side panel's fragments attach before they are looked up.
        screen.idle();
        Fragment side = terminal.getSupportFragmentManager().findFragmentById(R.id.side_panel_container);
        // The panel sits in the child fragment manager of the side container's fragment.
        SftpPanelFragment panel = (SftpPanelFragment) side.getChildFragmentManager().findFragmentById(R.id.content_frame);

        SftpFileSystemFragment first = panel.firstFragment;
        String work = screen.remote.substring(screen.remote.lastIndexOf('/') + 1);
        // The first pane opens at the host's home, where the work folder is listed.
        screen.awaitRow(first, work);
        // The host picker is disabled because this pane stays on the terminal's host.
        assertFalse(first.getView().findViewById(R.id.host_picker_root).isEnabled());
        screen.awaitRows(panel.secondFragment, screen.local.getPath(), "..");
        screen.tapRow(first, work);
        screen.awaitRows(first, screen.remote, "..", "note.txt");
        screen.headerMenu(first, R.string.put);
        TerminalSession session = SessionManager.getInstance().getSession(sessionId);
        // The path goes in single-quoted; its row may wrap it
        String quoted = "'" + screen.remote + "/'";
        // Newlines are removed because the display may wrap the path across rows; the test waits
        // up to 10 s for it.
        UiSupport.await("the quoted path", 10000, () -> TestSupport.screenText(session.getDisplay()).replace("\n", "").contains(quoted));

        // A selection's bar lies over the side panel's toolbar, as wide as it and pinned to its top right.
        screen.longPressRow(first, "note.txt");
        FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) terminal.findViewById(R.id.action_mode_bar)
                .getLayoutParams();
        // The bar is pinned to the top right of the terminal's layout.
        assertEquals(Gravity.TOP | Gravity.RIGHT, bar.gravity);
        assertEquals(terminal.findViewById(R.id.toolbar).getWidth(), bar.width);
    }
}
