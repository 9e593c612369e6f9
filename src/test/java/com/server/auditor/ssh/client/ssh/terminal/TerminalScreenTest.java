package com.server.auditor.ssh.client.ssh.terminal;

import com.server.auditor.ssh.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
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
        System.out.println("DEBUG focus " + screen.view().isFocused() + " " + screen.activity().getCurrentFocus() + " wf " + screen.view().hasWindowFocus());
        TerminalScreen.session(id).write("echo a$((1+1))\r");
        System.out.println(screen.await("a2"));
        screen.type("echo $((6*7)) $0");
        screen.await("42 /bin/sh");
        screen.type("stty size");
        System.out.println(screen.await("$ "));
    }
}
