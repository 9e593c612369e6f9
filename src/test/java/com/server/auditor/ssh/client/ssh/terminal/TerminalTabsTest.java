/*
 * Opens several local shell sessions and checks how the terminal screen shows them. With login and
 * sync on, each session is a tab in the TabLayout above the pager, and taps, the keys bar's Next
 * Tab and Prev Tab and the end of a shell switch, add and remove tabs. Without sync the tabs panel
 * is hidden and the pager holds only the session the screen was last opened for. Shells are ended
 * either with Ctrl+D from the keys bar or by writing exit to a session directly, and awaitSessions
 * polls SessionManager until the expected ids remain.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Sessions as tabs of the terminal screen (TerminalTabsController over the pager): several only with sync on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalTabsTest {

    private TerminalScreen screen;

    @Before
    public void start() {
        screen = new TerminalScreen();
    }

    @After
    public void closeSessions() {
        screen.close();
    }

    private TabLayout tabs() {
        return (TabLayout) screen.activity().findViewById(R.id.terminal_tab_layout);
    }

    private ViewPager pager() {
        return (ViewPager) screen.activity().findViewById(R.id.terminal_pager);
    }

    /**
     * The ordered id lists are compared, so both which sessions remain and their order of opening
     * must match; with no ids it waits until every session is gone.
     */
    private void awaitSessions(final Integer... ids) throws Exception {
        TerminalScreen.await("sessions " + Arrays.toString(ids), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManager.getInstance().getSessionIds().equals(Arrays.asList(ids));
            }
        });
    }

    @Test
    public void withSyncEachSessionIsATabToSwitchToAndClose() throws Exception {
        // Both flags are set before the first session opens, which gives the tabbed screen.
        SessionStorage.getInstance().setLoggedIn(true).setSyncEnabled(true);
        int alpha = screen.openShell("alpha");
        int beta = screen.openShell("beta");

        assertEquals(View.VISIBLE, screen.activity().findViewById(R.id.terminal_tabs_panel).getVisibility());
        assertEquals(2, tabs().getTabCount());
        assertEquals("alpha", tabs().getTabAt(0).getText().toString());
        assertEquals("beta", tabs().getTabAt(1).getText().toString());
        // The session opened last is the selected tab.
        assertEquals(1, tabs().getSelectedTabPosition());
        assertSame(TerminalScreen.session(beta), screen.view().getTerminalSession());

        // A tap on the first tab shows its session; what is typed goes there
        ((View) tabs().getTabAt(0).view).performClick();
        assertEquals(0, pager().getCurrentItem());
        assertSame(TerminalScreen.session(alpha), screen.view().getTerminalSession());
        screen.tap();
        screen.type("echo in-$((1+1))");
        screen.await("\nin-2\n");
        // The other session's display stays untouched, so the input went to one session only.
        assertFalse(TerminalScreen.text(TerminalScreen.session(beta)).contains("in-2"));

        // The keys bar's "Next Tab" goes back to the second; a new session opens as a third tab
        screen.press("Next Tab");
        assertSame(TerminalScreen.session(beta), screen.view().getTerminalSession());
        // gamma reaches the same activity through a new intent and becomes the third tab,
        // selected.
        int gamma = screen.openShell("gamma");
        assertEquals(3, tabs().getTabCount());
        assertEquals(2, tabs().getSelectedTabPosition());
        // "Prev Tab", then Ctrl+D from the keys bar ends that shell, and its tab goes
        screen.press("Prev Tab");
        // Prev Tab from the third tab lands on beta, so Ctrl+D ends beta's shell.
        screen.press("Ctrl+D");
        // alpha and gamma remain, in the order they were opened.
        awaitSessions(alpha, gamma);
        assertEquals(2, tabs().getTabCount());
        assertEquals("gamma", tabs().getTabAt(1).getText().toString());
        // Which tab is selected after the removal is left open; whichever it is, the view must
        // show that tab's session.
        assertSame(TerminalScreen.session(tabs().getSelectedTabPosition() == 0 ? alpha : gamma),
                screen.view().getTerminalSession());

        // A shell that ends in a tab not shown takes only its own tab
        tabs().getTabAt(1).select();
        // "\r" is the Enter a terminal sends; writing to the session directly ends alpha without
        // going through the screen.
        TerminalScreen.session(alpha).write("exit\r");
        awaitSessions(gamma);
        assertEquals(1, tabs().getTabCount());
        assertEquals("gamma", tabs().getTabAt(0).getText().toString());
        assertSame(TerminalScreen.session(gamma), screen.view().getTerminalSession());
        // The screen stays while any session remains.
        assertFalse(screen.activity().isFinishing());

        // The last session's end closes the screen
        screen.press("Ctrl+D");
        // No ids left: every session has ended.
        awaitSessions();
        assertTrue(screen.activity().isFinishing());
    }

    @Test
    public void withoutSyncTheScreenShowsOnlyTheSessionItWasOpenedFor() throws Exception {
        int alpha = screen.openShell("alpha");
        int beta = screen.openShell("beta");
        // Both sessions run; only what the screen shows differs without sync.
        assertEquals(Arrays.asList(alpha, beta), SessionManager.getInstance().getSessionIds());
        assertEquals(View.GONE, screen.activity().findViewById(R.id.terminal_tabs_panel).getVisibility());
        // A single page, for beta, the session named by the last intent.
        assertEquals(1, pager().getAdapter().getCount());
        assertSame(TerminalScreen.session(beta), screen.view().getTerminalSession());

        // The other session's end leaves the screen; its own closes it
        TerminalScreen.session(alpha).write("exit\r");
        awaitSessions(beta);
        assertFalse(screen.activity().isFinishing());
        screen.press("Ctrl+D");
        awaitSessions();
        assertTrue(screen.activity().isFinishing());
        assertEquals(Collections.emptyList(), SessionManager.getInstance().getSessionIds());
    }
}
