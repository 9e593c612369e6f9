/*
 * Connects to the SSH test server named by TestSupport properties, using hosts saved with
 * different stored credentials, and answers through Flow each prompt the server or JSch raises.
 * Each test checks the order of request actions SshUserInfoActivity receives. It then checks the
 * shell prompt, or the failed or cancelled end state, and what was saved to the host or key. flow
 * is built at the start of every test and closed by @After. keyPassphraseIsAskedAndSaved also
 * writes authorized_keys on the server and removes it in finally.
 */
package com.server.auditor.ssh.client.session;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.transport.ssh.keys.KeyGenerator;
import com.valmenex.terminal.transport.ssh.keys.KeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What JSch asks while connecting goes SshUserInfo → UserInfoQueue → SshUserInfoActivity → ConnectionFlowDialog,
 * and the user's answer comes back to the connection; answers the user asks to keep are saved to the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromptFlowTest {

    /**
     * Each test assigns it first; closeSessions uses it without a null check.
     */
    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    private static int status(long sessionId) {
        // The status stored in the connection history for this session id, compared below with
        // ConnectState ordinals.
        return AdapterRegistry.getInstance().getHistoryDatesDBAdapter().getItemByLocalId(sessionId).getStatus();
    }

    @Test
    public void usernameHostKeyAndKeyboardInteractiveAnswersConnect() throws Exception {
        flow = new Flow(null);
        // With no identity, the username is the first thing asked.
        Host host = Flow.save(Flow.sshHost(null));
        int id = SshConnector.connectSilently(flow.screen.activity, host);

        assertEquals("action_prompt_username", flow.next());
        // true ticks save, so the username is written to the host, which the end of the test
        // checks.
        Flow.answer(Flow.USER, true);
        assertEquals("action_prompt_yes_no", flow.next());
        // Accepts the server's host key, the yes/no question each fresh connection asks here.
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_prompt_keyboard_interactive", flow.next());
        // The server's keyboard-interactive message must mention a password; false leaves the
        // typed password unsaved.
        assertTrue(Flow.text(R.id.keyboard_interactive_message).toLowerCase().contains("password"));
        Flow.answer(Flow.PASSWORD, false);
        assertEquals("action_success", flow.next());

        // ":~$" is the shell prompt that shows once the login has gone through.
        Flow.screen(flow.awaitTerminal(id), ":~$");
        assertEquals(Flow.USER, AdapterRegistry.getInstance().getHostsDBAdapter()
                .getApplicationModel(host.getLocalId()).getSshProperties().getIdentityUsername());
    }

    @Test
    public void passwordIsAskedAndSaved() throws Exception {
        // This server offers no keyboard-interactive login, so JSch asks for the password itself
        flow = new Flow(null);
        // The separate password-only port; the identity has a username and a null password, so
        // only the password is asked.
        Host host = Flow.save(Flow.sshHost(TestSupport.intProp("ssh.passwordOnlyPort"),
                new Identity(Flow.USER, null, null, false)));
        int id = SshConnector.connectSilently(flow.screen.activity, host);

        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("action_prompt_password", flow.next());
        // Saved, so the password ends up in the host's identity.
        Flow.answer(Flow.PASSWORD, true);
        assertEquals("action_success", flow.next());

        Flow.screen(flow.awaitTerminal(id), ":~$");
        assertEquals(Flow.PASSWORD, AdapterRegistry.getInstance().getHostsDBAdapter()
                .getApplicationModel(host.getLocalId()).getSshProperties().getIdentityPassword());
    }

    @Test
    public void keyPassphraseIsAskedAndSaved() throws Exception {
        flow = new Flow(null);
        StringBuffer publicKey = new StringBuffer();
        StringBuffer privateKey = new StringBuffer();
        // An RSA pair of 2048 bits whose private key needs "key secret", the answer given to the
        // passphrase prompt below.
        new KeyGenerator(2048, KeyType.RSA, "key secret").generate(publicKey, privateKey);
        // Replaces the server's authorized_keys with this one public key, with the directory and
        // file modes SSH servers check; trim drops the trailing newline.
        TestSupport.exec(null, "mkdir -p .ssh && chmod 700 .ssh && echo '" + publicKey.toString().trim()
                + "' > .ssh/authorized_keys && chmod 600 .ssh/authorized_keys");
        try {
            SshKeyDBAdapter keys = AdapterRegistry.getInstance().getSshKeyDBAdapter();
            // The key is stored without a passphrase, so connecting must ask for one; the prompt
            // names the key by the label "test key".
            long keyId = keys.add(new SshKeyDBModel("test key", null, privateKey.toString(), publicKey.toString()));
            Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, null, keys.getItemByLocalId(keyId), false)));
            int id = SshConnector.connectSilently(flow.screen.activity, host);

            assertEquals("action_prompt_yes_no", flow.next());
            Flow.click(DialogInterface.BUTTON_POSITIVE);
            assertEquals("action_prompt_passphrase", flow.next());
            assertEquals("test key", Flow.text(R.id.keyTextView));
            Flow.answer("key secret", true);
            assertEquals("action_success", flow.next());

            Flow.screen(flow.awaitTerminal(id), ":~$");
            // Because the answer was saved, the stored key now carries the passphrase.
            assertEquals("key secret", keys.getItemByLocalId(keyId).getPassphrase());
        } finally {
            // Runs even when an assertion fails, so the key does not stay authorized for later
            // tests.
            TestSupport.exec(null, "rm .ssh/authorized_keys");
        }
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() throws Exception {
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, "wrong", null, false)));
        int id = SshConnector.connectSilently(flow.screen.activity, host);
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);

        // The stored password fails; every answer typed at the server's prompt fails until the server gives up
        String action;
        // Loops while the server keeps asking; any other action ends the loop and must be the
        // failure.
        while ((action = flow.next()).equals("action_prompt_keyboard_interactive")) {
            Flow.answer("wrong", false);
        }
        assertEquals("action_failed", action);
        // The state line shows the failed text, and the log holds the server's own message.
        assertEquals(flow.screen.activity.getString(R.string.connection_failed), Flow.text(R.id.state));
        assertTrue(Flow.text(R.id.log_text_view).contains("authentication failures"));
        // The history records failed and no session is left open.
        assertEquals(ConnectState.failed.ordinal(), status(id));
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());
    }

    @Test
    public void cancellingAPromptAbortsTheConnection() throws Exception {
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        int id = SshConnector.connectSilently(flow.screen.activity, host);
        assertEquals("action_prompt_yes_no", flow.next());
        // The negative button cancels the host key question, which finishes the prompt activity
        // and aborts the connection.
        Flow.click(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(flow.promptActivity().isFinishing());
        // Cancelling records canceled, not failed.
        assertEquals(ConnectState.canceled.ordinal(), status(id));
        assertTrue(SessionManager.getInstance().getSessionIds().isEmpty());
    }
}
