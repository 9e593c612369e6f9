/*
 * Runs the side panel against an ssh session opened in start(). start() first makes sure the
 * server's bash history holds AGAIN, signs in with sync on and stores a snippet, then waits for
 * the prompt. Rows are found by their text and clicked at the RecyclerView item level. Each test
 * checks both that the command's output reaches the session and whether the drawer is open or
 * closed afterwards.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.Manifest;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal's side panel (a drawer) on a session to the ssh test server: snippets and the shell's history
 * run in the session, the SFTP panel browses the session's host, quick connect opens another tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SidePanelTest {

    /**
     * Its output "again-12" never occurs in the command text, so seeing it proves the command ran.
     */
    private static final String AGAIN = "echo again-$((3*4))";

    private TerminalScreen screen;
    private int sessionId;

    @Before
    public void start() throws Exception {
        // The shell's history on the server holds a command to send again
        TestSupport.exec(null, "grep -qxF '" + AGAIN + "' .bash_history || echo '" + AGAIN + "' >> .bash_history");

        screen = new TerminalScreen();
        // Signed in with sync on: sessions show as tabs
        SessionStorage.getInstance().setLoggedIn(true).setSyncEnabled(true);
        AdapterRegistry.getInstance().getSnippetDBAdapter().add(new SnippetDBModel("answer", "echo snippet-$((6*7))"));
        // Kept to check that the ssh session stays first once a telnet tab is added.
        sessionId = screen.openSsh();
        screen.await("$");
    }

    @After
    public void closeSessions() {
        screen.close();
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) screen.activity().findViewById(R.id.terminal_drawer_layout);
    }

    private View panel() {
        return screen.activity().findViewById(R.id.side_panel_container);
    }

    /** Waits for the row of the panel's list that shows this text. */
    private View row(final String text) throws Exception {
        // Polls until some view in the panel shows the text, since lists fill in after the drawer
        // opens.
        TerminalScreen.await("a row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TerminalScreen.find(panel(), text) != null;
            }
        });
        View row = TerminalScreen.find(panel(), text);
        // Climbs from the view holding the text to the RecyclerView's direct child, so the click
        // lands on the list item itself.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void tapRow(String text) throws Exception {
        row(text).performClick();
        // Lets the screen advance so the click's effects can be checked.
        screen.frames();
    }

    private void openDrawer() {
        drawer().openDrawer(GravityCompat.START);
        screen.frames();
    }

    @Test
    public void snippetAndHistoryCommandsRunInTheSession() throws Exception {
        openDrawer();
        // Tapping a snippet sends its command and also closes the drawer.
        tapRow("echo snippet-$((6*7))");
        screen.await("\nsnippet-42");
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));

        openDrawer();
        TabLayout tabs = (TabLayout) screen.activity().findViewById(R.id.tabLayout);
        // History is the panel's second tab, index 1.
        assertEquals(screen.activity().getString(R.string.history_title), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        tapRow(AGAIN);
        screen.await("\nagain-12");
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void sftpPanelBrowsesTheHostAndQuickConnectAddsATab() throws Exception {
        // The storage permission is granted before the SFTP panel opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openDrawer();
        ((Toolbar) screen.activity().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.side_panel_sftp, 0);
        // The first pane lists the home folder on the session's host
        row(".bash_history");
        drawer().closeDrawer(GravityCompat.START);
        screen.frames();

        // The tabs' quick connect button opens the panel; a telnet session becomes a second tab
        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.terminal_tabs_panel).getVisibility());
        screen.activity().findViewById(R.id.terminal_quick_connect).performClick();
        screen.frames();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        ((EditText) panel().findViewById(R.id.quick_connect_edit_text)).setText(String.format("telnet -l %s %s %s",
                TestSupport.prop("telnet.user"), TestSupport.prop("telnet.host"), TestSupport.prop("telnet.port")));
        panel().findViewById(R.id.buttonConnect).performClick();
        // Index 1, since the ssh session from start() stays at index 0.
        int telnet = SessionManager.getInstance().getSessionIds().get(1);
        screen.show(telnet);
        screen.frames();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        TerminalScreen.await("two tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TabLayout) screen.activity().findViewById(R.id.terminal_tab_layout)).getTabCount() == 2;
            }
        });
        screen.await("assword:");
        // The view now shows the telnet session, while the ssh session keeps its place in the
        // manager.
        assertEquals(TerminalScreen.session(telnet), screen.view().getTerminalSession());
        assertEquals(sessionId, (int) SessionManager.getInstance().getSessionIds().get(0));
    }
}
