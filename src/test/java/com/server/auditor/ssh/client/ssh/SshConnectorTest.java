/*
 * Drives SshConnector end to end under Robolectric. Each test builds a Flow, saves a Host, and
 * starts a connection. It then steps through the pages the connector opens, naming each by its
 * action with flow.next() and answering dialogs with Flow.click. After a TerminalSession is
 * awaited, commands are written to it and the screen is polled for their output. The history
 * tables are then read through the dates and record helpers. The flow field is shared with the
 * @After hook, so every test must assign it first; otherwise closeSessions calls close on null.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Terminal sessions started as the app starts them (SshConnector from a saved or quick-connect host) with the real
 * SessionStorageService, against the ssh and telnet test hosts and the machine's shell; the history rows each
 * connection writes; the startup snippet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SshConnectorTest {

    /**
     * Assigned at the start of every test and closed by closeSessions.
     */
    private Flow flow;

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void closeSessions() {
        flow.close();
    }

    /**
     * The id that SshConnector returns is used directly as the local id of the dates row, which
     * holds the connection's status, host id and error message.
     */
    private static HistoryDatesDBModel dates(long sessionId) {
        return AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(sessionId);
    }

    /**
     * Follows the dates row's history id to the row holding the connection settings (type, port,
     * user, font size, shell path), so it relies on dates(sessionId) having found a row.
     */
    private static HistoryDBModel record(long sessionId) {
        return AdapterRegistry.getInstance().getHistoryDBAdapter().getItemByLocalId(dates(sessionId).getHistoryId());
    }

    @Test
    public void sshSessionFromSavedHostRunsCommandsAndIsRecorded() throws Exception {
        // No start intent, so the activity opens on its default page, unlike the quick-connect
        // test.
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        // connect returns the session id at once; the pages it opens are then read from flow in
        // the order they appear.
        int id = SshConnector.connect(flow.screen.activity, host);

        // The log page shows while connecting; then the unknown host key is asked about
        assertEquals("show_connection_logs", flow.next());
        assertEquals("action_prompt_yes_no", flow.next());
        assertTrue(Flow.text(R.id.message).contains(TestSupport.prop("ssh.port")));
        // Accepting the unknown key lets the connection go on to action_success.
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_success", flow.next());
        TerminalSession session = flow.awaitTerminal(id);

        // Exactly one session exists, and the first used host is the one just connected.
        assertEquals(Collections.singletonList(id), SessionManager.getInstance().getSessionIds());
        assertEquals(host.getLocalId(), SessionManager.getInstance().getUsedHosts().get(0).getLocalId());
        // The typed line holds "6*7", not "42", so seeing 42 proves the shell evaluated the
        // command rather than echoing it; "\r" is Enter.
        session.write("echo $((6*7))\r");
        Flow.screen(session, "42");

        // The history lists the connection: the host's address, port and user, the state it reached
        assertEquals(ConnectState.success.ordinal(), dates(id).getStatus());
        assertEquals(host.getLocalId(), dates(id).getHostId());
        HistoryDBModel record = record(id);
        assertEquals("ssh", record.getConnectionType());
        assertEquals(TestSupport.intProp("ssh.port"), (int) record.getPort());
        assertEquals(Flow.USER, record.getUserName());
        // The host sets no font size; defaulting the port must not put 22 there
        assertEquals(0, (int) record.getFontSize());

        // Connecting to the host again opens the running session's terminal
        SshConnector.reconnect(flow.screen.activity, host);
        // Getting the same TerminalSession instance back, with still one id, shows that reconnect
        // opened no second session.
        assertEquals(session, flow.awaitTerminal(id));
        assertEquals(Collections.singletonList(id), SessionManager.getInstance().getSessionIds());

        // Closing by host removes its session from the manager and disconnects the terminal.
        SessionManager.getInstance().closeSession(host);
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());
        assertFalse(session.isConnected());
    }

    @Test
    public void quickConnectTelnetAndLocalShell() throws Exception {
        // The intent action opens the activity straight on the quick connect page.
        flow = new Flow(new Intent("action_open_quick_connect"));
        View quick = flow.screen.content().getView();
        ((EditText) quick.findViewById(R.id.quick_connect_edit_text)).setText(String.format("telnet -l %s %s %s",
                TestSupport.prop("telnet.user"), TestSupport.prop("telnet.host"), TestSupport.prop("telnet.port")));
        quick.findViewById(R.id.buttonConnect).performClick();
        // Index 0 is the telnet session, since no other session exists yet.
        int telnetId = SessionManager.getInstance().getSessionIds().get(0);
        TerminalSession telnet = flow.awaitTerminal(telnetId);
        // A quick-connect host carries no password: the user types it at the login prompt
        Flow.screen(telnet, "assword:");
        telnet.write(TestSupport.prop("telnet.password") + "\r");
        Flow.screen(telnet, ":~$");
        telnet.write("echo $((6*7))\r");
        Flow.screen(telnet, "42");
        assertEquals("telnet", record(telnetId).getConnectionType());
        assertEquals(ConnectState.success.ordinal(), dates(telnetId).getStatus());

        // A LocalProperties host has no network side; it runs /bin/sh on this machine.
        Host shell = Flow.save(new Host("localhost", "shell", new LocalProperties("/bin/sh")));
        // Unlike connect, connectSilently shows no log page in these tests; the terminal is
        // awaited directly.
        int localId = SshConnector.connectSilently(flow.screen.activity, shell);
        TerminalSession local = flow.awaitTerminal(localId);
        local.write("echo $((6*7))\r");
        Flow.screen(local, "42");
        assertEquals("/bin/sh", record(localId).getLocalShellPath());
        assertEquals(ConnectState.success.ordinal(), dates(localId).getStatus());

        // The shell's end ends the session in the service
        local.write("exit\r");
        // Polls up to 200 times for 50 ms each (about 10 s) and stops as soon as the local id
        // leaves the manager.
        for (int i = 0; i < 200 && SessionManager.getInstance().getSessionIds().contains(localId); i++) {
            TestSupport.runMainLooper(50);
        }
        // Only the telnet id remains, so exit ended the local session alone.
        assertEquals(Collections.singletonList(telnetId), SessionManager.getInstance().getSessionIds());
    }

    @Test
    public void hostWithSshAndTelnetAsksWhichToUse() throws Exception {
        flow = new Flow(null);
        Identity identity = new Identity(Flow.USER, Flow.PASSWORD, null, false);
        // Giving the host both SshProperties and TelnetProperties, with one identity, is what
        // makes the connector ask which to use.
        Host host = Flow.save(new Host(TestSupport.prop("ssh.host"), "box",
                new SshProperties(TestSupport.intProp("ssh.port"), null, null, null, identity),
                new TelnetProperties(null, null, null, null, TestSupport.intProp("telnet.port"), identity), null, null));
        int id = SshConnector.connectSilently(flow.screen.activity, host);

        assertEquals("action_prompt_connection_type", flow.next());
        // Both choices describe the host by its alias "box", with the user and port of each
        // protocol.
        assertEquals("ssh " + Flow.USER + "@box -p " + TestSupport.prop("ssh.port"), Flow.text(R.id.ssh_info_text_view));
        assertTrue(Flow.text(R.id.telnet_info_text_view).endsWith("box " + TestSupport.prop("telnet.port")));
        // Picking telnet decides the protocol, so the record then holds the telnet type and the
        // telnet port, not the ssh port.
        Flow.page().findViewById(R.id.telnet_layout).performClick();

        assertEquals("action_success", flow.next());
        Flow.screen(flow.awaitTerminal(id), ":~$");
        assertEquals("telnet", record(id).getConnectionType());
        assertEquals(TestSupport.intProp("telnet.port"), (int) record(id).getPort());
    }

    @Test
    public void failedConnectionShowsItsErrorAndIsRecorded() throws Exception {
        flow = new Flow(null);
        // Nothing listens on a free port, so the connection is refused.
        Host host = Flow.save(Flow.sshHost(Flow.freePort(), new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        int id = SshConnector.connect(flow.screen.activity, host);

        assertEquals("show_connection_logs", flow.next());
        assertEquals("action_failed", flow.next());
        assertEquals(flow.screen.activity.getString(R.string.connection_failed), Flow.text(R.id.state));
        assertTrue(Flow.text(R.id.log_text_view).contains("Connection refused"));
        // A failed connection still writes history (failed status and the error text) but leaves
        // no session in the manager.
        assertEquals(ConnectState.failed.ordinal(), dates(id).getStatus());
        assertTrue(dates(id).getErrorMessage().contains("Connection refused"));
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());

        // Retry connects again under the same session; OK closes the dialog
        Flow.click(DialogInterface.BUTTON_NEGATIVE);
        // Retry goes through the same two pages again and fails the same way.
        assertEquals("show_connection_logs", flow.next());
        assertEquals("action_failed", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        // OK finishes the prompt activity and still leaves no session.
        assertTrue(flow.promptActivity().isFinishing());
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());
    }

    @Test
    public void startupSnippetRunsOnceConnected() throws Exception {
        flow = new Flow(null);
        // The snippet is sent for a signed-in user with sync on
        SessionStorage.getInstance().setLoggedIn(true).setSyncEnabled(true);
        // The snippet row's id goes into the SnippetItem so the host points at the stored snippet.
        long snippetId = AdapterRegistry.getInstance().getSnippetDBAdapter().add(
                new SnippetDBModel("answer", "echo snippet-$((6*7))"));
        // The SnippetItem as the last argument is the host's startup snippet.
        SshProperties ssh = new SshProperties(TestSupport.intProp("ssh.port"), null, null, null,
                new Identity(Flow.USER, Flow.PASSWORD, null, false), null,
                new SnippetItem("answer", "echo snippet-$((6*7))", snippetId));
        Host host = Flow.save(new Host(TestSupport.prop("ssh.host"), "box", ssh));
        int id = SshConnector.connectSilently(flow.screen.activity, host);
        // With connectSilently, the only page is the host key prompt.
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);

        TerminalSession session = flow.awaitTerminal(id);
        Flow.screen(session, "snippet-42");
        session.write("echo done\r");
        String screen = Flow.screen(session, "\ndone");
        // Splitting on "\nsnippet-42" gives one more piece than there are matches; e.g.
        // "x\nsnippet-42\ndone" gives 2 pieces, so 1 run. The echoed command "echo
        // snippet-$((6*7))" never contains "snippet-42", so only output lines count.
        assertEquals(1, screen.split("\nsnippet-42").length - 1);
    }
}
