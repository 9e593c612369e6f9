/*
 * Logs in to the OpenSSH test host three ways through SshHost and checks each reaches a shell
 * prompt. One login uses a password. Another uses keyboard-interactive with an AnsweringPrompt
 * that supplies the password and records the prompt text. The third uses a freshly generated RSA
 * key installed into authorized_keys. A fourth test calls PromptUserInfo directly with an empty
 * round.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.TestSupport.AnsweringPrompt;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.ssh.prompt.PromptUserInfo;
import com.valmenex.terminal.transport.ssh.keys.KeyGenerator;
import com.valmenex.terminal.transport.ssh.keys.KeyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Password, keyboard-interactive and key logins; JSch's questions go through
 * PromptUserInfo to the PromptState, which answers on another thread like the app's UI.
 */
@RunWith(RobolectricTestRunner.class)
public class SshAuthTest {

    @Test
    public void passwordLogin() throws Exception {
        // startShell returns only once the prompt appears, so reaching stop() means the login
        // worked.
        TerminalSession session = SshHost.startShell(
                SshHost.shell(SshHost.PASSWORD, null, null, null, new AnsweringPrompt(null)));
        session.stop();
    }

    @Test
    public void keyboardInteractiveLoginAnswersThePrompt() throws Exception {
        // The transport gets no password, so only the prompt's answer can complete
        // keyboard-interactive login.
        AnsweringPrompt prompt = new AnsweringPrompt(SshHost.PASSWORD);
        TerminalSession session = SshHost.startShell(SshHost.shell(null, null, null, null, prompt));
        assertNotNull(prompt.lastKeyboardPrompt);
        // Lower-casing lets the check match the prompt whatever its capitalisation.
        assertTrue(prompt.lastKeyboardPrompt.toLowerCase().contains("password"));
        session.stop();
    }

    @Test
    public void keyboardInteractiveRoundWithoutPromptsIsAnsweredEmpty() {
        // JSch passes a round that only carries a name or an instruction on with no prompts
        String[] answers = new PromptUserInfo(new AnsweringPrompt(SshHost.PASSWORD), new Object())
                .promptKeyboardInteractive("host", "name", "instruction", new String[0], new boolean[0]);
        assertEquals(0, answers.length);
    }

    @Test
    public void keyLoginWithGeneratedKey() throws Exception {
        StringBuffer publicKey = new StringBuffer();
        StringBuffer privateKey = new StringBuffer();
        // The passphrase encrypts the private key, and the same string is passed to the transport
        // below to unlock it.
        assertTrue(new KeyGenerator(2048, KeyType.RSA, "key secret").generate(publicKey, privateKey));
        // Creates .ssh and authorized_keys with 700 and 600 modes, the strict permissions OpenSSH
        // expects. The trimmed public key goes inside single quotes in the echo command.
        TestSupport.exec(null, "mkdir -p .ssh && chmod 700 .ssh && echo '" + publicKey.toString().trim()
                + "' > .ssh/authorized_keys && chmod 600 .ssh/authorized_keys");
        // No password: a prompt would be refused, so only the key can log in
        TerminalSession session = SshHost.startShell(SshHost.shell(null, publicKey.toString(), "key secret",
                privateKey.toString(), new AnsweringPrompt(null)));
        session.stop();
        // Removes the installed key so later logins on the host do not pick it up.
        TestSupport.exec(null, "rm .ssh/authorized_keys");
    }
}
