/*
 * Runs a terminal session over telnet. The constructor registers option handlers and prepares a
 * reader thread; start connects and launches that thread; each received chunk goes to listeners
 * after an optional automatic password reply. The reader thread never stops the session itself: it
 * posts a message to a Handler on the constructing thread, which calls stop. running is volatile
 * because stop clears it on that thread while the reader thread polls it.
 */
package com.valmenex.terminal.transport.telnet;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.telnet.TerminalTypeOptionHandler;
import org.apache.commons.net.telnet.WindowSizeOptionHandler;

public final class TelnetTransport extends TerminalTransport {
    protected volatile boolean running;
    private org.apache.commons.net.telnet.TelnetClient session;
    private String host, username, password;
    protected Handler handler;
    private Thread readerThread;
    private InputStream input;
    private OutputStream output;
    /**
     * Set once, so the password is written at most once per transport.
     */
    private boolean passwordSent;
    /**
     * Holds up to the last 8 characters of earlier output, and is kept only until the password has
     * been sent.
     */
    private String received = "";
    private TransportLog stats = new TransportLog();
    private int port;
    private TelnetNegotiator negotiator;

    public TelnetTransport(TransportType type, String host, int port, String username,
                           String password) {
        super(type);
        this.password = password;
        this.username = username;
        this.host = host;
        this.port = port;
        session = new org.apache.commons.net.telnet.TelnetClient();
        negotiator = new TelnetNegotiator(session);
        configureNegotiation();
        initHandlerAndThread();
    }

    /**
     * The NEW-ENVIRON handler is registered only when there is a user name, the same condition
     * under which start sends it. NAWS begins at 24 by 24 until a real size is sent.
     */
    private void configureNegotiation() {
        EnvironOption env = new EnvironOption(true, false, true, true);
        WindowSizeOptionHandler naws = new WindowSizeOptionHandler(24, 24, true, false, true, true);
        TerminalTypeOptionHandler ttype = new TerminalTypeOptionHandler("xterm", false, false, true, false);
        org.apache.commons.net.telnet.SuppressGAOptionHandler sga = new org.apache.commons.net.telnet.SuppressGAOptionHandler(true, true, true, true);
        org.apache.commons.net.telnet.EchoOptionHandler charset = new org.apache.commons.net.telnet.EchoOptionHandler(true, true, true, true);
        try {
            if (!TextUtils.isEmpty(username)) {
                session.addOptionHandler(env);
            }
            session.addOptionHandler(naws);
            session.addOptionHandler(ttype);
            session.addOptionHandler(sga);
            session.addOptionHandler(charset);
        } catch (org.apache.commons.net.telnet.InvalidTelnetOptionException | IOException e) {
            e.printStackTrace();
        }

    }

    private void initHandlerAndThread() {
        // The no-argument Handler binds to the current thread's Looper, so this object must be
        // built on a thread that has one.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A Thread can be started only once, so start can succeed only once per instance.
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readLoop(input);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loops while running. A dropped or unavailable session, or end of stream (-1), asks the
     * handler to stop. Empty reads sleep 100 ms so the loop does not spin. An error while
     * processing one chunk is logged and the loop continues.
     */
    private void readLoop(InputStream in) throws InterruptedException, IOException {
        final byte[] b = new byte[4096];
        int numRead;

        while (running) {
            if (session == null || !session.isConnected() || !session.isAvailable()) {
                handler.sendEmptyMessage(0);
                break;
            }
            // Reads at most 4095 bytes into the 4096-byte buffer.
            numRead = in.read(b, 0, b.length - 1);
            if (numRead >= 0){
                try {
                    processInput(b, numRead);
                } catch (Exception e) {

                    ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                    e.printStackTrace();
                }
            } else {
                handler.sendEmptyMessage(0);
            }
            if (numRead == 0) {
                Thread.sleep(100);
            }
        }
    }

    protected void processInput(byte[] b, int read) {
        if (!passwordSent && !TextUtils.isEmpty(password)) {
            // The prompt can arrive split over reads, so the end of the previous read is kept
            received = received + new String(b, 0, read);
            if (received.contains("Password:")) {
                // The reply goes through write, so it is dropped if the session has disconnected.
                write(String.format("%s\n", password).getBytes());
                negotiator.sendWindowSize(getRows(), getColumns());
                passwordSent = true;
            }
            // Any split of the 9-character "Password:" leaves at most 8 of its characters in the
            // earlier read, so keeping 8 still lets the next read complete a match.
            received = received.substring(Math.max(0, received.length() - 8));
        }
        notifyData(b, read);
    }

    @Override
    protected boolean setWindowSize(int rows, int columns, int width, int height) {
        Log.i("Telnet", "resizeImpl() called with: " + "rows = [" + rows + "], columns = [" + columns + "], width = [" + width + "], height = [" + height + "]");
        // Columns become the width and rows the height; the pixel width and height are not used.
        return negotiator.sendWindowSize(columns, rows);
    }

    @Override
    protected void applyEmulation(TerminalType emulation) {

    }

    @Override
    public void sendSshMessage(ExecTask.OutputCallback callback) {

    }

    /**
     * Ignored while disconnected; write failures are logged rather than thrown.
     */
    @Override
    public void write(byte[] bytes) {
        if (isConnected()) {
            try {
                if (output != null) {
                    output.write(bytes);
                    output.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            }
        }
    }

    /**
     * Order matters: the streams exist only after connect, running must be true before the reader
     * starts or its loop exits at once, and the user name goes out before the reader thread
     * starts.
     */
    @Override
    public void start() throws Exception {
        session.connect(host, port);
        input = session.getInputStream();
        output = session.getOutputStream();
        if (!TextUtils.isEmpty(username)) {
            negotiator.sendUser(username);
        }
        running = true;
        readerThread.start();
        negotiator.sendWindowSize(getRows(), getColumns());
        notifyStarted();
        notifyReady();
    }

    @Override
    public void stop() throws IOException {
        if (session != null && session.isConnected()) {
            running = false;
            session.disconnect();
            notifyStopped();
        }
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isConnected();
    }

    @Override
    public TransportLog getLog() {
        return stats;
    }

    @Override
    public OsType getKind() {
        // Always reports Unknown.
        return OsType.Unknown;
    }
}
