/*
 * Checks the local, remote and dynamic forwarding rules of PortForwardTransport against a loopback
 * echo server. Before each test a daemon thread serves the echo socket, answering one line per
 * connection with "echo " plus that line; the socket is closed after the test. Each test picks a
 * free port and builds a Rule. start() then brings up a BackgroundSession over the SSH host and
 * waits until it reports connected. talk() sends one line through the forward, and the prefixed
 * reply must come back. The local and dynamic tests then stop the session and poll with
 * assertClosed until the forwarded port refuses connections.
 */
package com.valmenex.terminal.transport.ssh;

import android.os.Parcel;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.TestSupport.AnsweringPrompt;
import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Local, remote and dynamic (SOCKS) rules of PortForwardTransport; a connection through
 * each forwarded port reaches an echo server, and stopping the session closes the port.
 */
@RunWith(RobolectricTestRunner.class)
public class PortForwardTest {

    private ServerSocket echo;

    @Before
    public void startEchoServer() throws IOException {
        echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Once stopEchoServer closes the socket, accept throws and the exception is
                // swallowed. This check then ends the loop.
                while (!echo.isClosed()) {
                    try {
                        Socket socket = echo.accept();
                        // Only one line is read, and the socket is closed after the reply, so each
                        // connection carries a single exchange.
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        new PrintWriter(socket.getOutputStream(), true).println("echo " + line);
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        // As a daemon, a thread blocked in accept cannot hold the JVM open.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopEchoServer() throws IOException {
        echo.close();
    }

    @Test
    public void localRule() throws Exception {
        int port = freePort();
        // The local rule listens on port and forwards to the echo server's port.
        BackgroundSession session = start(new Rule("Local Rule", port, echo.getLocalPort()));
        assertEquals("echo local", talk(new Socket("127.0.0.1", port), "local"));
        session.stop();
        assertClosed(port);
    }

    @Test
    public void remoteRule() throws Exception {
        int port = freePort();
        // The remote rule swaps the two ports: the echo port is the local target, and port is
        // opened on the remote side, which the test reaches at 127.0.0.1.
        BackgroundSession session = start(new Rule("Remote Rule", echo.getLocalPort(), port));
        assertEquals("echo remote", talk(new Socket("127.0.0.1", port), "remote"));
        session.stop();
    }

    @Test
    public void dynamicRule() throws Exception {
        int port = freePort();
        BackgroundSession session = start(new Rule("Dynamic Rule", port, 0));
        // The dynamic rule runs a SOCKS listener on port. This socket goes through it and asks it
        // to connect to the echo server.
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port)));
        socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 10000);
        assertEquals("echo dynamic", talk(socket, "dynamic"));
        session.stop();
        assertClosed(port);
    }

    private static BackgroundSession start(IPFRule rule) {
        PortForwardTransport transport = new PortForwardTransport(SshHost.HOST, SshHost.PORT, SshHost.USER,
                SshHost.PASSWORD, null, null, null, new AnsweringPrompt(null), 0, 3, 30);
        transport.setForwardingRule(rule);
        BackgroundSession session = new BackgroundSession(transport);
        TestSupport.Events events = new TestSupport.Events();
        session.setListener(events);
        session.start();
        // Waiting for the connected event makes sure the forward is set up before the test
        // connects to it.
        events.awaitConnected();
        return session;
    }

    private static String talk(Socket socket, String text) throws IOException {
        // A ten-second read timeout turns a missing reply into an exception instead of a hang.
        socket.setSoTimeout(10000);
        // The writer is created with auto-flush, so println sends the line at once.
        new PrintWriter(socket.getOutputStream(), true).println(text);
        String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        return reply;
    }

    private static int freePort() throws IOException {
        // Binding to port 0 and closing again yields a port number that was free at that moment.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A listener closed while its thread waits in accept() may take one more connection before it is gone. */
    private static void assertClosed(int port) throws InterruptedException {
        // Up to 20 attempts, 100 ms apart, give the listener about two seconds to go away. The
        // first refused connection passes the check.
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (IOException expected) {
                return;
            }
            Thread.sleep(100);
        }
        fail("port " + port + " still accepts connections");
    }

    /** A rule as the app's rule editor stores it. */
    private static class Rule implements IPFRule {
        private final String type;
        private final int localPort;
        private final int remotePort;

        Rule(String type, int localPort, int remotePort) {
            this.type = type;
            this.localPort = localPort;
            this.remotePort = remotePort;
        }

        /**
         * The id, bound address and host are fixed; only the type and the two ports vary per test.
         */
        @Override public int getId() { return 1; }
        @Override public String getBoundAddress() { return "127.0.0.1"; }
        @Override public String getHost() { return "127.0.0.1"; }
        @Override public int getLocalPort() { return localPort; }
        @Override public int getRemotePort() { return remotePort; }
        @Override public String getType() { return type; }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { }
    }
}
