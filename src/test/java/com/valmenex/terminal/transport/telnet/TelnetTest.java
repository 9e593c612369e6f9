/*
 * Checks TelnetTransport two ways. Against the real telnet host, it logs in and sees stty follow a
 * resize. Against a fake server, which sends only a password prompt and records every byte the
 * client sends, the test polls the main looper. It waits until the recorded bytes contain the
 * user-name subnegotiation, the window-size subnegotiation and the password line, then asserts all
 * three.
 */
package com.valmenex.terminal.transport.telnet;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.base.types.TransportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import static com.valmenex.terminal.TestSupport.waitForScreen;
import static org.junit.Assert.assertTrue;

/**
 * TelnetTransport logs in to the telnet host (the password goes out on "Password:") and
 * sends the window size; the user name travels in NEW-ENVIRON.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnetTest {

    @Test
    public void logsInToTelnetServerAndSendsWindowSize() throws Exception {
        String user = TestSupport.prop("telnet.user");
        TelnetTransport transport = new TelnetTransport(TransportType.Telnet, TestSupport.prop("telnet.host"),
                TestSupport.intProp("telnet.port"), user, TestSupport.prop("telnet.password"));
        TerminalSession session = new TerminalSession(24, 80, 640, 480, transport);
        session.start();
        // Seeing ":~$" means the password was sent and a shell is ready.
        waitForScreen(session.getDisplay(), ":~$", 20000);
        session.write("stty size\r");
        waitForScreen(session.getDisplay(), "24 80", 10000);
        session.resize(30, 100, 800, 600);
        session.write("clear; stty size\r");
        waitForScreen(session.getDisplay(), "30 100", 10000);
        // exit is written and the session is stopped at once, without waiting for the host to hang
        // up.
        session.write("exit\r");
        session.stop();
    }

    @Test
    public void negotiatesUserWindowSizeAndPassword() throws Exception {
        // Port 0 picks a free port for the fake server.
        final ServerSocket server = new ServerSocket(0);
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    // The 5 s read timeout ends the read loop if the client goes quiet, and the
                    // resulting exception is swallowed.
                    socket.setSoTimeout(5000);
                    // This prompt is what makes the transport send the password.
                    socket.getOutputStream().write("Password: ".getBytes());
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) >= 0; ) {
                        // received is written here and read by contains() on the test thread, so
                        // both sides lock on it.
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        serverThread.start();

        TelnetTransport transport = new TelnetTransport(TransportType.Telnet, "127.0.0.1", server.getLocalPort(),
                "alice", "s3cret");
        TerminalSession session = new TerminalSession(24, 80, 640, 480, transport);
        session.start();
        // The expected subnegotiation carries the literal USER variable followed by the user name
        // given to the constructor.
        byte[] user = {(byte) 255, (byte) 250, 39, 0, 0, 'U', 'S', 'E', 'R', 1, 'a', 'l', 'i', 'c', 'e', (byte) 255, (byte) 240};
        // The expected window-size subnegotiation for this 24x80 session.
        byte[] windowSize = {(byte) 255, (byte) 250, 31, 0, 80, 0, 24, (byte) 255, (byte) 240};
        // The password is expected followed by CR LF.
        byte[] password = "s3cret\r\n".getBytes();
        // Polls up to 100 times at 50 ms each, about 5 s, until all three sequences appear.
        for (int i = 0; i < 100 && !(contains(received, user) && contains(received, windowSize)
                && contains(received, password)); i++) {
            TestSupport.runMainLooper(50);
        }
        assertTrue(contains(received, user));
        assertTrue(contains(received, windowSize));
        assertTrue(contains(received, password));
        session.stop();
        server.close();
    }

    private static boolean contains(ByteArrayOutputStream stream, byte[] part) {
        byte[] all;
        synchronized (stream) {
            // Takes a snapshot under the lock, so the search runs while the server thread may keep
            // writing.
            all = stream.toByteArray();
        }
        // Tries every start position, and a mismatch jumps to the next one through the labelled
        // continue. The i + part.length bound keeps all[i + j] in range, and an empty part matches
        // at once.
        outer:
        for (int i = 0; i + part.length <= all.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (all[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
