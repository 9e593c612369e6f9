/*
 * Runs a full SSH shell session with XTERM emulation and OS detection turned on. A prepared
 * .bash_history is written on the host first. The test then checks the terminal type, UTF-8 text
 * and PTY size, and resizes the terminal. It waits on the main looper for the history to arrive,
 * then confirms OS detection and the disconnect on stop.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.TestSupport.AnsweringPrompt;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.base.types.TerminalType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.valmenex.terminal.TestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SshTransport opens a PTY shell on the OpenSSH host; output reaches the screen, typed text
 * the shell, a resize the PTY; the OS and shell probe and the shell history come along.
 */
@RunWith(RobolectricTestRunner.class)
public class SshShellTest {

    @Test
    public void shellWithOsDetectionHistoryAndResize() throws Exception {
        // The history holds "echo one", "  echo two" and a blank line. The assertion below expects
        // the leading spaces trimmed, the blank line dropped and the newest entry first.
        TestSupport.exec(null, "printf 'echo one\\n  echo two\\n\\n' > .bash_history");
        SshTransport transport = SshHost.shell(SshHost.PASSWORD, null, null, null, new AnsweringPrompt(null));
        transport.setEmulation(TerminalType.XTERM);
        transport.setDetectOs(true);
        TerminalSession session = SshHost.startShell(transport);

        session.write("echo \"$TERM\" $((6*7)) \u00e9t\u00e9; stty size\r");
        waitForScreen(session.getDisplay(), "xterm 42 \u00e9t\u00e9", 10000);
        waitForScreen(session.getDisplay(), "24 80", 10000);
        assertTrue(session.resize(30, 100, 800, 600));
        session.write("clear; stty size\r");
        waitForScreen(session.getDisplay(), "30 100", 10000);

        // History is delivered through the main looper, which is run up to 100 times for 100 ms
        // each, about 10 s, before the assertion.
        for (int i = 0; i < 100 && session.getHistory() == null; i++) {
            TestSupport.runMainLooper(100);
        }
        assertEquals(Arrays.asList("echo two", "echo one"), session.getHistory());
        assertTrue(session.isOsKnown());

        session.stop();
        assertFalse(session.isConnected());
    }
}
