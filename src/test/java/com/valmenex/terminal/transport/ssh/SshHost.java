package com.valmenex.terminal.transport.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.ssh.session.PromptState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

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
        TestSupport.waitForScreen(session.getDisplay(), ":~$", 20000);
        return session;
    }

    /** Test fixture: runs a command on the host with plain JSch and returns its output. */
    static String exec(String command) throws Exception {
        Session session = new JSch().getSession(USER, HOST, PORT);
        session.setPassword(PASSWORD);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(30000);
        try {
            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            InputStream in = channel.getInputStream();
            channel.connect(30000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            channel.disconnect();
            return out.toString("UTF-8");
        } finally {
            session.disconnect();
        }
    }
}
