package com.valmenex.terminal;

import android.os.Looper;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.valmenex.terminal.buffer.CellAttributes;
import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.transport.ssh.callback.SessionCallback;
import com.valmenex.terminal.transport.ssh.session.PromptState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: test host settings and commands run on the ssh test host, waiting on worker threads while the
 * main looper runs, screen text, and a PromptState that answers like a user would.
 */
public final class TestSupport {

    public static String prop(String name) {
        String value = System.getProperty(name);
        assertNotNull("system property " + name + " must be set", value);
        return value;
    }

    public static int intProp(String name) {
        return Integer.parseInt(prop(name));
    }

    /**
     * Test fixture: runs a command on the ssh test host with plain JSch, by password or by the given
     * private key, and returns its output.
     */
    public static String exec(String privateKey, String command) throws Exception {
        JSch jsch = new JSch();
        if (privateKey != null) {
            jsch.addIdentity("key", privateKey.getBytes(), null, null);
        }
        Session session = jsch.getSession(prop("ssh.user"), prop("ssh.host"), intProp("ssh.port"));
        session.setConfig("StrictHostKeyChecking", "no");
        session.setConfig("PreferredAuthentications", privateKey != null ? "publickey" : "password");
        session.setPassword(prop("ssh.password"));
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

    /** Lets the main looper run (and its clock advance) for about the given time. */
    public static void runMainLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The visible screen, one line per row, trailing blanks trimmed. */
    public static String screenText(TerminalDisplay display) {
        for (int attempt = 0; ; attempt++) {
            try {
                StringBuilder text = new StringBuilder();
                for (long[] row : display.getCells()) {
                    StringBuilder line = new StringBuilder();
                    for (long cell : row) {
                        line.append(CellAttributes.getChar(cell));
                    }
                    text.append(line.toString().replaceAll("\\s+$", "")).append('\n');
                }
                return text.toString();
            } catch (RuntimeException e) {
                // The parser thread changed the buffer while it was read
                if (attempt > 5) {
                    throw e;
                }
            }
        }
    }

    /** Waits until the screen shows the text, running the main looper meanwhile. */
    public static String waitForScreen(TerminalDisplay display, String expected, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        String text = screenText(display);
        while (!text.contains(expected)) {
            if (System.currentTimeMillis() > end) {
                fail("screen never showed \"" + expected + "\":\n" + text);
            }
            runMainLooper(50);
            text = screenText(display);
        }
        return text;
    }

    /** Records the events a session posts to its listener. */
    public static class Events implements SessionListener {
        public volatile boolean connected, disconnected, ready;
        public volatile int disconnects;
        public volatile Exception error;

        @Override public void onConnected() { connected = true; }
        @Override public void onDisconnected() { disconnected = true; disconnects++; }
        @Override public void onError(Exception e) { error = e; }
        @Override public void onReady() { ready = true; }

        /** Runs the main looper until the session has connected, failing on an error. */
        public void awaitConnected() {
            for (int i = 0; i < 400 && !connected && error == null; i++) {
                runMainLooper(50);
            }
            if (error != null) {
                throw new AssertionError("session failed", error);
            }
            if (!connected) {
                fail("session did not connect");
            }
        }

        public void awaitDisconnected() {
            for (int i = 0; i < 400 && !disconnected; i++) {
                runMainLooper(50);
            }
            if (!disconnected) {
                fail("session did not disconnect");
            }
        }
    }

    /**
     * A user at the prompts: accepts the host key, answers password, passphrase and
     * keyboard-interactive prompts with the given secret. Like the UI it answers from another
     * thread, as the JSch thread waits on the session's lock.
     */
    public static class AnsweringPrompt extends PromptState {
        private final String secret;
        public volatile String lastKeyboardPrompt;

        public AnsweringPrompt(String secret) {
            this.secret = secret;
        }

        private void answer(final SessionCallback listener, final boolean yes) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sleep(50);
                    if (yes) {
                        listener.onConnect();
                    } else {
                        listener.onDisconnect();
                    }
                }
            }).start();
        }

        @Override
        protected void showPasswordPrompt(String message, SessionCallback listener) {
            setPassword(secret);
            answer(listener, secret != null);
        }

        @Override
        protected void showPassphrasePrompt(String message, SessionCallback listener) {
            setPassphrase(secret);
            answer(listener, secret != null);
        }

        @Override
        protected void showKeyboardPrompt(String message, SessionCallback listener) {
            lastKeyboardPrompt = message;
            setKeyboardResponse(secret);
            answer(listener, secret != null);
        }

        @Override
        protected void showYesNoPrompt(String message, SessionCallback listener) {
            answer(listener, true);
        }

        @Override
        public void showMessage(String message) {
        }
    }
}
