/*
 * Plays the remote end of a terminal session in memory for tests. Whatever the session writes
 * piles up in a buffer until takeWritten returns and clears it; output hands bytes to the session
 * through notifyData as if they came from a host. start and stop only send the started and stopped
 * notifications, isConnected always answers true, and the other overrides do nothing.
 */
package com.valmenex.terminal;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * The far end of a terminal session for tests that look at the bytes the session sends: it
 * keeps every write and can play output back to the session.
 */
public class RecordingTransport extends TerminalTransport {
    /**
     * Guarded by this object's lock: write and takeWritten are synchronized, so a write from the
     * session's thread never lands between the read and the reset.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final TransportLog log = new TransportLog();

    public RecordingTransport() {
        super(TransportType.Local);
    }

    /** Everything written so far, and forgets it. */
    public synchronized String takeWritten() {
        try {
            String text = written.toString("UTF-8");
            written.reset();
            return text;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delivers the whole array on the caller's thread, outside the lock.
     */
    public void output(byte[] data) {
        notifyData(data, data.length);
    }

    @Override
    public synchronized void write(byte[] data) {
        written.write(data, 0, data.length);
    }

    @Override
    public void start() {
        notifyStarted();
    }

    @Override
    public void stop() {
        notifyStopped();
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public TransportLog getLog() {
        return log;
    }

    @Override
    public OsType getKind() {
        return OsType.Unknown;
    }

    @Override
    protected void applyEmulation(TerminalType emulation) {
    }

    @Override
    protected boolean setWindowSize(int rows, int columns, int width, int height) {
        return true;
    }

    @Override
    public void sendSshMessage(ExecTask.OutputCallback callback) {
    }
}
