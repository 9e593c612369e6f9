/*
 * Runs real sessions through Flow and inspects the session service from outside. The port
 * forwarding test starts local, remote and dynamic rules on one SSH host and sends traffic through
 * each to a local echo server; the session test opens two local shell sessions. Notifications are
 * found by group and matched to a session or rule through the "connection_close_item" extra of
 * their first action. tapClose replays that intent into onStartCommand as Android would, and
 * summary reads the foreground notification's text, which must count the running sessions or rules
 * after each change. The auto-close part moves the main looper clock to check when the timer
 * fires.
 */
package com.server.auditor.ssh.client.session.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.portforward.PortForwardingListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.BackgroundSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the session service keeps running besides the terminal: port forwarding rules on their host, and the
 * notifications for sessions and rules with their close actions and the background auto-close timer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionServiceTest {

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    /** The posted notifications of one group ("terminals", "pf_rules"). */
    private static List<Notification> notifications(String group) {
        List<Notification> found = new ArrayList<>();
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Reads every notification the shadow holds; filtering by group drops those of other
        // groups.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            if (group.equals(n.getGroup())) {
                found.add(n);
            }
        }
        return found;
    }

    /** The notification of this session or rule: the one whose close action names it. */
    private static Notification notification(String group, long id) {
        for (Notification n : notifications(group)) {
            // Takes each notification's first action as its close action; a notification whose
            // intent lacks the extra yields -1.
            if (shadowOf(n.actions[0].actionIntent).getSavedIntent().getLongExtra("connection_close_item", -1) == id) {
                return n;
            }
        }
        // Throwing here, rather than returning null, fails the test at the lookup itself.
        throw new AssertionError("no notification for " + id);
    }

    /** Taps "close" on the notification of this session or rule: Android starts the service with its intent. */
    private void tapClose(String group, long id) {
        // The saved intent goes straight to onStartCommand with flags 0 and start id 1; idling
        // runs what the close posted to the main looper.
        flow.service().onStartCommand(shadowOf(notification(group, id).actions[0].actionIntent).getSavedIntent(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary() {
        // The last foreground notification is the summary, and its EXTRA_TEXT is the count line.
        return shadowOf(flow.service()).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void portForwardingRulesRunOnTheirHost() throws Exception {
        flow = new Flow(null);
        // Echo server on an ephemeral loopback port; for each connection, one at a time, it
        // replies "echo " plus the first line received.
        final ServerSocket echo = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends once echo.close() in finally closes the socket: accept throws, the
                // exception is swallowed, and isClosed is then true.
                while (!echo.isClosed()) {
                    try (Socket socket = echo.accept()) {
                        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        new PrintWriter(socket.getOutputStream(), true).println("echo " + line);
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive.
        server.setDaemon(true);
        server.start();
        try {
            Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
            // The ports the rules will listen on: the local rule's, the remote rule's on the
            // server side, and the SOCKS port.
            int localPort = Flow.freePort();
            int remotePort = Flow.freePort();
            int socksPort = Flow.freePort();
            // The local rule forwards localPort to the echo port. The remote rule opens remotePort
            // on the server and forwards it back to echo. The dynamic rule is a SOCKS proxy on
            // socksPort with no fixed target, hence remote port 0.
            long local = addRule(host, "Local Rule", localPort, echo.getLocalPort());
            long remote = addRule(host, "Remote Rule", echo.getLocalPort(), remotePort);
            long dynamic = addRule(host, "Dynamic Rule", socksPort, 0);

            // Started as the rules screen starts the rule a user picks
            PortForwardingListener rules = new PortForwardingListener(flow.screen.activity, null,
                    AdapterRegistry.getInstance().getPFRulesDBAdapter()) {
                @Override
                public void runRule(long localId, RuleDBModel rule) {
                }
            };
            // Only the first rule's connection goes through the prompts; the next two start
            // without any answers.
            rules.onConnectionSelected(null, local);
            assertEquals("action_prompt_yes_no", flow.next());
            Flow.click(DialogInterface.BUTTON_POSITIVE);
            assertEquals("action_success", flow.next());
            rules.onConnectionSelected(null, remote);
            rules.onConnectionSelected(null, dynamic);
            // For each rule, polls up to 300 times, running the looper 50 ms each time, until its
            // session connects; the assertion fails at once if the rule stops running in the
            // meantime.
            for (long id : new long[]{local, remote, dynamic}) {
                for (int i = 0; i < 300; i++) {
                    // The running rule ids are ints, hence the cast of the long id.
                    assertTrue("rule " + id + " stopped", SessionManager.getInstance().getRunningRuleIds().contains((int) id));
                    if (SessionManager.getInstance().getTerminalHandle(id).isConnected()) {
                        break;
                    }
                    TestSupport.runMainLooper(50);
                }
            }
            // Extra looper time before any traffic goes through the forwarded ports.
            TestSupport.runMainLooper(200);

            // Each talk must come back as the echo of its own text, which proves the whole path
            // through the rule works.
            assertEquals("echo local", talk(new Socket("127.0.0.1", localPort), "local"));
            assertEquals("echo remote", talk(new Socket("127.0.0.1", remotePort), "remote"));
            // The JDK's own SOCKS client reaches the echo port through the dynamic rule.
            Socket socks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socksPort)));
            socks.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()), 10000);
            assertEquals("echo dynamic", talk(socks, "dynamic"));

            // Running rules are listed in the order they were started.
            assertEquals(Arrays.asList((int) local, (int) remote, (int) dynamic), SessionManager.getInstance().getRunningRuleIds());
            assertEquals(3, notifications("pf_rules").size());
            // The summary must contain current_port_forwardings_1d formatted with 3.
            assertTrue(summary().contains(flow.screen.activity.getString(R.string.current_port_forwardings_1d, 3)));

            // Stopped from the rules screen, and from its notification
            BackgroundSession localSession = SessionManager.getInstance().getTerminalHandle(local);
            SessionManager.getInstance().stopRule(local);
            // stopRule disconnects the rule's session at once, with no looper run in between.
            assertTrue(!localSession.isConnected());
            try {
                // Connecting to localPort must now be refused; if the connection succeeds, the
                // test reaches fail.
                new Socket("127.0.0.1", localPort).close();
                fail("the local rule's port still accepts connections");
            } catch (IOException expected) {
            }
            tapClose("pf_rules", remote);
            // Only the dynamic rule is left: one notification and a count of 1.
            assertEquals(Arrays.asList((int) dynamic), SessionManager.getInstance().getRunningRuleIds());
            assertEquals(1, notifications("pf_rules").size());
            assertTrue(summary().contains(flow.screen.activity.getString(R.string.current_port_forwardings_1d, 1)));
        } finally {
            echo.close();
        }
    }

    private static long addRule(Host host, String type, int localPort, int remotePort) {
        return AdapterRegistry.getInstance().getPFRulesDBAdapter().add(
                new RuleDBModel(host.getLocalId(), type, "127.0.0.1", localPort, "127.0.0.1", remotePort));
    }

    private static String talk(Socket socket, String text) throws IOException {
        // A 10-second read timeout makes a missing reply throw instead of hanging; readLine gives
        // null if the peer closes without sending a line.
        socket.setSoTimeout(10000);
        new PrintWriter(socket.getOutputStream(), true).println(text);
        String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        return reply;
    }

    @Test
    public void sessionNotificationsCloseTheirSessionAndTheTimerClosesAll() throws Exception {
        flow = new Flow(null);
        Host shell = Flow.save(new Host("localhost", "shell", new LocalProperties("/bin/sh")));
        // Two sessions to the same saved host; each awaitTerminal must see its own terminal before
        // the next connect.
        int first = SshConnector.connectSilently(flow.screen.activity, shell);
        flow.awaitTerminal(first);
        int second = SshConnector.connectSilently(flow.screen.activity, shell);
        flow.awaitTerminal(second);

        // The summary is the count text for 2, with one notification per session.
        assertEquals(flow.screen.activity.getString(R.string.current_connections_1d, 2), summary());
        assertEquals(2, notifications("terminals").size());
        // Tapping a session's notification brings the main screen, which opens that session's terminal
        flow.screen.controller.newIntent(shadowOf(notification("terminals", first).contentIntent).getSavedIntent());
        flow.awaitTerminal(first);
        // Closing the first session leaves only the second, with its one notification and a count
        // of 1.
        tapClose("terminals", first);
        assertEquals(Arrays.asList(second), SessionManager.getInstance().getSessionIds());
        assertEquals(1, notifications("terminals").size());
        assertEquals(flow.screen.activity.getString(R.string.current_connections_1d, 1), summary());

        // The screen turning off arms the auto-close timer with the time set in the settings (seconds); coming
        // back stops it; leaving the app arms it again
        PreferenceManager.getDefaultSharedPreferences(flow.screen.activity).edit().putString("timeClosing", "2").commit();
        PowerManager power = (PowerManager) flow.screen.activity.getSystemService(Context.POWER_SERVICE);
        // Pausing and stopping while the screen is not interactive arms the 2-second timer. Coming
        // back interactive and resuming disarms it, so after 3000 ms the second session is still
        // open.
        shadowOf(power).setIsInteractive(false);
        flow.screen.controller.pause().stop();
        shadowOf(power).setIsInteractive(true);
        flow.screen.controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList(second), SessionManager.getInstance().getSessionIds());
        // Destroying the screen arms the timer again. At 1500 ms the session is still open; by
        // 2100 ms it is closed, the service has left the foreground and the session notifications
        // are gone.
        flow.screen.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(Arrays.asList(second), SessionManager.getInstance().getSessionIds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());
        assertTrue(shadowOf(flow.service()).isForegroundStopped());
        assertTrue(notifications("terminals").isEmpty());
    }
}
