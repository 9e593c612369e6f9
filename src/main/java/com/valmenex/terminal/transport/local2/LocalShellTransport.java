/*
 * Runs a local program on a pseudo-terminal and exposes it as a terminal transport. start launches
 * the program through PtyProcessHelper, wraps the pty descriptor in streams, and starts two
 * threads. The reader thread polls for output and forwards it as data events. The wait thread
 * blocks until the process exits and then posts a stop through the Handler. stop hangs up the
 * process group, joins both threads, closes the streams and descriptor, and clears pid and ptyFd.
 * A 500 ms watchdog timer notices the cleared fields and reports the session closed. Both threads
 * are built once in the constructor, and a Java Thread cannot be started twice, so start can
 * complete only once per object.
 */
package com.valmenex.terminal.transport.local2;

import android.os.Handler;
import android.os.Message;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.local.shell.PtyProcessHelper;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;
import com.valmenex.terminal.util.StreamUtils;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class LocalShellTransport extends TerminalTransport {
    protected int pid;
    protected FileDescriptor ptyFd;
    protected Handler handler;
    protected volatile boolean running;
    private Timer timer;
    private String binaryPath;
    private String[] arguments;
    private volatile boolean connected;
    private TransportLog log;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readerThread;
    private Thread waitThread;

    public LocalShellTransport(TransportType id, String binaryPath, String... arguments) {
        super(id);
        timer = new Timer();
        // arguments may be empty but not null.
        if (binaryPath == null || arguments == null) {
            throw new NullPointerException("Interpreter name or arguments can not be null!");
        }
        this.binaryPath = binaryPath;
        this.arguments = arguments;
        log = new TransportLog();
        createThreads();
        createWaitThread();
    }

    private void createWaitThread() {
        waitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // pid is read when the thread runs, which is after start has assigned it; the
                // message then makes the Handler's thread call stop().
                PtyProcessHelper.waitFor(pid);
                handler.sendEmptyMessage(0);
            }
        });
    }

    private void createThreads() {
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one, such as the main thread.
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
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readLoop(inputStream);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                    e.printStackTrace();
                    notifyError(e);
                }
            }
        });

    }

    @Override
    protected boolean setWindowSize(int columns, int rows, int width, int height) {
        // Returns true even while disconnected, so TerminalTransport records the size; a size set
        // before start is recorded but not applied to the new pty.
        if (isConnected()) {
            PtyProcessHelper.setPtyWindowSize(ptyFd, columns, rows, width, height);
        }
        return true;
    }

    @Override
    protected void applyEmulation(TerminalType emulation) {

    }

    @Override
    public void sendSshMessage(ExecTask.OutputCallback callback) throws IOException, JSchException {
    }

    @Override
    public void write(byte[] data) {
        // Data written while not connected is dropped without any error.
        if (isConnected()) {
            try {
                outputStream.write(data);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                notifyError(e);
            }
        }
    }

    @Override
    public OsType getKind() {
        return OsType.Android;
    }

    @Override
    public void start() throws Exception {
        int[] pidOut = new int[1];
        String path = System.getenv("PATH");
        // The child gets only TERM and PATH, with TERM taken from the current emulation's value.
        String[] env = {"TERM=" + getEmulation().getValue(), "PATH=" + path};
        // Launch failures go to notifyError and start returns normally instead of throwing, so
        // callers must watch onError.
        if (!fileExists(binaryPath)) {
            notifyError(new FileNotFoundException("Binary file is not exist"));
            return;

        }
        // pidOut serves as an out-parameter, and pid is read from its first slot.
        ptyFd = PtyProcessHelper.createSubprocess(binaryPath, arguments, env, pidOut);
        pid = pidOut[0];
        if (pid <= 0 || ptyFd == null) {
            notifyError(new IllegalStateException(
                    "Process can not be launched, it seems something going bad"));
            return;
        }

        inputStream = new FileInputStream(ptyFd);
        outputStream = new FileOutputStream(ptyFd);

        // The watchdog starts with pid and ptyFd already set, so its first immediate run does not
        // report a close.
        scheduleWatchdog();
        // running must be true before the reader starts, or its loop would exit at once.
        running = true;

        readerThread.start();
        // connected is set before the wait thread starts, so a process that exits immediately
        // still finds the session connected and is cleaned up by stop().
        connected = true;
        waitThread.start();

        notifyStarted();
        notifyReady();
    }

    private boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    @Override
    public void stop() throws Exception {
        if (isConnected()) {
            // Hanging up first lets the process end so the wait thread can return. Clearing
            // running lets the reader exit after at most one 100 ms sleep.
            PtyProcessHelper.hangupProcessGroup(pid);
            running = false;
            try {
                readerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The streams are closed only after the reader has been joined, so it never reads from
            // a closed descriptor.
            StreamUtils.closeInputStream(inputStream);
            StreamUtils.closeOutputStream(outputStream);
            PtyProcessHelper.close(ptyFd);
            try {
                waitThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A later stop, such as the one the wait thread posts after a manual stop, does
            // nothing once connected is false.
            connected = false;
            // Clearing pid and ptyFd is the signal the watchdog waits for.
            pid = 0;
            ptyFd = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public TransportLog getLog() {
        return log;
    }

    // Polls the process state and reports the session as closed once the process is gone.
    private void scheduleWatchdog() {
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Fires every 500 ms; once the process is cleared it cancels this task and
                        // posts notifyStopped 1 s later, so the report comes once.
                        if (pid <= 0 || ptyFd == null) {
                            cancel();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyStopped();
                                }
                            }, 1000);
                        }
                    }
                }, 0, 500);
    }

    private void readLoop(InputStream is) throws InterruptedException, IOException {
        byte[] buffer = new byte[4096];
        while (running) {
            // The branch needs both fields cleared; otherwise the loop ends when running turns
            // false.
            if (pid <= 0 && ptyFd == null) {
                handler.sendEmptyMessage(0);
                break;
            }
            // Polling available() keeps read from blocking, so the loop keeps checking running;
            // with no data it sleeps 100 ms.
            if (is.available() > 0) {
                // Reads at most 4095 bytes into the same reused buffer, leaving its last slot
                // unused.
                int len = is.read(buffer, 0, buffer.length - 1);
                if (len >= 0) {
                    try {
                        dispatchOutput(buffer, len);
                    } catch (Exception e) {
                        ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                        e.printStackTrace();
                    }
                }
            } else {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Protected hook that a subclass can override to change output before it reaches the listener.
     */
    protected void dispatchOutput(byte[] buffer, int len) {
        notifyData(buffer, len);
    }
}
