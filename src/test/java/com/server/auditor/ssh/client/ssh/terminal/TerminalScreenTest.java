package com.server.auditor.ssh.client.ssh.terminal;

import android.content.res.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * The terminal screen on a session to the machine's shell, opened as SshConnector opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScreenTest {

    private TerminalScreen screen;

    @After
    public void closeSessions() {
        screen.close();
    }

    @Test
    public void typedTextReachesTheShellAndItsOutputShows() throws Exception {
        screen = new TerminalScreen();
        int id = screen.openShell("shell");
        assertSame(TerminalScreen.session(id), screen.view().getTerminalSession());
        screen.tap();
        screen.type("echo $((6*7))");
        screen.await("\n42\n");
        screen.type("stty size");
        System.out.println("DEBUG " + screen.view().getRows() + " " + screen.view().getColumns());
        System.out.println(screen.await("$ "));
    }
}
