package com.valmenex.terminal.transport.local;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.local2.LocalShellTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.valmenex.terminal.TestSupport.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * LocalShellTransport runs the machine's shell (local.shell, default /bin/sh) in a PTY
 * through the native PtyProcessHelper: output, input, window size, and the end of the process.
 * NATIVE graphics like the app's tests, so all run in one sandbox: a JVM loads a native library into one class loader.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalShellTest {

    @Test
    public void runsShellInPty() {
        LocalShellTransport transport = new LocalShellTransport(TransportType.Local,
                System.getProperty("local.shell", "/bin/sh"), "");
        TerminalSession session = new TerminalSession(24, 80, 640, 480, transport);
        TestSupport.Events events = new TestSupport.Events();
        session.setListener(events);
        session.start();
        events.awaitConnected();

        session.write("echo \"$TERM\" $((6*7)); stty size\r");
        waitForScreen(session.getDisplay(), "vt100 42", 10000);
        waitForScreen(session.getDisplay(), "24 80", 10000);
        session.resize(30, 100, 800, 600);
        session.write("stty size\r");
        waitForScreen(session.getDisplay(), "30 100", 10000);

        // The shell's exit ends the session
        session.write("exit\r");
        events.awaitDisconnected();
        assertFalse(transport.isConnected());
        TestSupport.runMainLooper(2000);
        assertEquals(1, events.disconnects);
    }
}
