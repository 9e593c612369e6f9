/*
 * Drives an interactive SSH shell and, optionally, one side command. When the base session
 * configures the Shell channel, its streams are kept. Entering the Shell prompt state starts a
 * reader thread that polls for input every 100 ms and passes each chunk to the ShellListener,
 * while write() sends user bytes the other way. When the reader finds the channel closed, it posts
 * to an Android Handler that calls disconnect() on the Handler's thread; afterDisconnect then
 * stops and joins the reader and closes both streams. PTY type, agent forwarding, exec command and
 * listener are plain fields read later, so set them before connecting.
 */
package com.valmenex.terminal.transport.ssh.shell;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.ssh.quality.ChannelConfig;
import com.valmenex.terminal.transport.ssh.session.ChannelSession;
import com.valmenex.terminal.util.StreamUtils;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ShellTransport extends ChannelSession {

    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean agentForwarding;
    private String ptyType = "vt100";
    /**
     * Written by the disconnect path and read by the reader thread, hence volatile; setting it to
     * false ends readLoop at its next check.
     */
    private volatile boolean running;
    /**
     * Created once in the constructor, and a Thread can be started only once, so each instance can
     * enter the Shell prompt state only once.
     */
    private Thread readerThread;
    private String execCommand;
    private ExecTask.OutputCallback resultCallback;
    private Handler handler;
    private ShellListener shellListener;
    /**
     * Null until the Shell channel is configured and again after afterDisconnect; readLoop treats
     * null as closed.
     */
    private ChannelShell shell;

    public ShellTransport(String hostName, int port, String user, String password,
                          String privateKey, String publicKey, String passPhrase,
                          int keepaliveInterval, int keepaliveCounter, int interval) {
        super(hostName, port, user, password, privateKey, publicKey, passPhrase,
                keepaliveInterval, keepaliveCounter, interval, ChannelConfig.Shell);
        buildConfig();
    }

    private void buildConfig() {
        // Handler() binds to the Looper of the thread running the constructor, so that thread must
        // have one, and the disconnect then runs there rather than on the reader thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    disconnect();
                } catch (JSchException e) {
                    e.printStackTrace();
                }
            }
        };

        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the inputStream field when the thread runs, not when it is built, so
                    // the Shell channel must be configured before the thread starts.
                    readLoop(inputStream);

                } catch (InterruptedException e) {
                    e.printStackTrace();

                } catch (IOException e) {
                    ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                    e.printStackTrace();
                    // An I/O failure ends the loop without asking the handler to disconnect; only
                    // the listener is told.
                    notifyError(e);
                }
            }
        });
    }

    private void readLoop(InputStream inputStream) throws InterruptedException, IOException {
        final byte[] buff = new byte[4096];

        while (running) {

            // Channel gone or closed: let the handler tear the session down
            if (shell == null || shell.isClosed() || !shell.isConnected() || shell.isEOF()) {
                handler.sendEmptyMessage(0);
                break;
            }

            if (inputStream.available() > 0) {
                // Reads at most 4095 bytes, one less than the buffer size. The listener gets the
                // reused buffer and the count, so it must copy the bytes before the next read.
                int i = inputStream.read(buff, 0, buff.length - 1);
                if (i >= 0) {

                    try {
                        dispatchData(buff, i);
                    } catch (Exception ignored) {
                        ExceptionReporter.getDefaultInstance().getCallback().logException(ignored);
                        ignored.printStackTrace();
                    }
                }
            } else {
                // Polling available() avoids blocking in read(), so running and the channel state
                // are checked again after each 100 ms sleep.
                Thread.sleep(100);
            }
        }
    }

    private void dispatchData(byte[] buff, int i) {
        if (shellListener != null) {
            shellListener.onData(buff, i);
        }
    }

    private void notifyError(Exception e) {
        if (shellListener != null) {
            shellListener.onError(e);
        }
    }

    private void notifyWarning(Exception e) {
        if (shellListener != null) {
            shellListener.onWarning(e);
        }
    }

    /**
     * Both values are read when connect() runs, so call this before connecting; the callback
     * receives the command's whole output.
     */
    public void setExecCommand(String command, ExecTask.OutputCallback callback) {
        execCommand = command;
        resultCallback = callback;
    }

    public void setPtyType(String ptyType) {
        this.ptyType = ptyType;
    }

    public void setAgentForwarding(boolean state) {
        agentForwarding = state;
    }

    /**
     * Note the swapped order: JSch takes columns before rows, then the pixel width and height.
     * Does nothing before the shell exists.
     */
    public void resizePty(int rows, int columns, int width, int height) throws Exception {
        if (shell != null) {
            shell.setPty(true);
            shell.setPtySize(columns, rows, width, height);
        }
    }

    /**
     * Requires a configured shell, because outputStream is null before that. Each write is flushed
     * at once so keystrokes go out immediately, and a failed write is reported as a warning, not
     * an error.
     */
    public void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            notifyWarning(e);
            e.printStackTrace();
        }
    }

    private void configureShell(ChannelShell channelShell) {
        channelShell.setPtyType(ptyType);
        channelShell.setAgentForwarding(agentForwarding);
        channelShell.setPty(true);
    }

    @Override
    protected void connect(Session connection) throws IOException {
        super.connect(connection);

        // The exec command runs on a separate Exec channel of the same session, alongside the
        // shell.
        if (execCommand != null) {
            startExec(connection);
        }
    }

    private void startExec(Session connection) {
        // A null channel skips the task without any report. The task runs on its own thread so
        // connect() does not wait for the command.
        ChannelExec channelExec = (ChannelExec) openChannel(connection, ChannelConfig.Exec);

        if (channelExec != null) {
            ExecTask task = new ExecTask(channelExec, execCommand, resultCallback);
            new Thread(task).start();
        }
    }

    @Override
    protected void disconnectChannel(Session connection) {
        // Instead of closing a channel, this opens another Exec channel and runs the stored
        // command on it.
        startExec(connection);
    }

    @Override
    protected void configureChannel(Channel channel, ChannelConfig act) throws IOException {
        // Only the Shell channel is configured here; the Exec channel is driven by ExecTask
        // instead.
        switch (act) {
            case Shell:
                configureShell((ChannelShell) channel);

                shell = (ChannelShell) channel;
                // The streams are fetched during configuration, so readLoop and write() have them
                // before the reader starts.
                outputStream = shell.getOutputStream();
                inputStream = shell.getInputStream();
                break;

            default:
                break;
        }
    }

    @Override
    protected void setPromptState(ChannelConfig act) {
        switch (act) {
            case Shell:
                // running must be true before start(), or the loop would exit at once.
                running = true;
                readerThread.start();
                break;

            default:
                break;
        }
    }

    @Override
    protected void beforeDisconnect() {
        // Do nothing
    }

    @Override
    protected void afterDisconnect() {
        // The shell is disconnected and running cleared before join(), so the reader leaves its
        // loop; only after that are the streams closed, so no read is still in progress.
        if (shell != null) {
            shell.disconnect();
        }

        running = false;

        try {
            readerThread.join();
        } catch (InterruptedException ignored) {
            ignored.printStackTrace();
        }

        StreamUtils.closeInputStream(inputStream);
        StreamUtils.closeOutputStream(outputStream);

        shell = null;
    }

    /**
     * The listener is read on the reader thread each time data arrives; set it before the shell
     * starts, or early output is dropped.
     */
    public void setShellListener(ShellListener listener) {
        this.shellListener = listener;
    }
}
