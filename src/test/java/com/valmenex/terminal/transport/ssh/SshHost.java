/*
 * Holds the test host's connection settings, read once from system properties through TestSupport,
 * plus two helpers shared by the SSH tests. shell() builds an SshTransport with those settings and
 * the given credentials. startShell() starts a terminal on that transport and blocks until the
 * prompt shows.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.ssh.session.PromptState;

/**
 * The OpenSSH test host named by ssh.host, ssh.port, ssh.user and ssh.password.
 */
final class SshHost {
    static final String HOST = TestSupport.prop("ssh.host");
    static final int PORT = TestSupport.intProp("ssh.port");
    static final String USER = TestSupport.prop("ssh.user");
    static final String PASSWORD = TestSupport.prop("ssh.password");

    /** A shell transport as the app builds it: no keep-alive, 3 missed replies, 30 s timeout. */
    static SshTransport shell(String password, String publicKey, String passphrase, String privateKey,
                              PromptState prompt) {
        return new SshTransport(HOST, PORT, USER, password, publicKey, passphrase, privateKey, prompt, 0, 3, 30);
    }

    /** Starts a 24x80 terminal session over the transport and waits for the shell prompt. */
    static TerminalSession startShell(SshTransport transport) {
        TerminalSession session = new TerminalSession(24, 80, 640, 480, transport);
        session.start();
        // Waits up to 20 s for ":~$", which assumes the host's prompt shows that text in the home
        // directory.
        TestSupport.waitForScreen(session.getDisplay(), ":~$", 20000);
        return session;
    }
}
