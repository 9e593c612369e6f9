/*
 * Base for interactive terminal transports. It stores the transport identity, the emulation type
 * (VT100 until changed) and the last accepted window size. It relays open, ready, data, close and
 * error events to one optional DataCallback. Size and emulation changes go through final methods
 * that call the subclass hook first and record the new value only afterwards. Errors also go to
 * the shared exception reporter before the listener sees them.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.base.events.listeners.DataCallback;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;
import com.jcraft.jsch.JSchException;

import java.io.IOException;

public abstract class TerminalTransport extends AbstractTransport {

    private final TransportType source;
    private TerminalType emulation;
    /**
     * Both stay 0 until the subclass accepts a resize.
     */
    private int rows, columns;
    private DataCallback listener;

    protected TerminalTransport(TransportType id) {
        super(SessionType.Terminal);
        emulation = TerminalType.VT100;
        source = id;
    }

    /**
     * Columns come before rows here and in setWindowSize. If the hook returns false the old size
     * stays, so after a rejected resize(120, 40, …) getColumns() still returns its earlier value,
     * such as 80.
     */
    public final void resize(int columns, int rows, int widthPixels, int heightPixels) {
        if (setWindowSize(columns, rows, widthPixels, heightPixels)) {
            this.rows = rows;
            this.columns = columns;
        }
    }

    public final TransportType getSource() {
        return this.source;
    }

    public final int getRows() {
        return rows;
    }

    public final int getColumns() {
        return columns;
    }

    public final TerminalType getEmulation() {
        return emulation;
    }

    /**
     * The hook runs first, so if applyEmulation throws, getEmulation still reports the previous
     * type.
     */
    public final void setEmulation(TerminalType value) {
        applyEmulation(value);
        emulation = value;
    }

    public final void setListener(DataCallback listener) {
        this.listener = listener;
    }

    protected void notifyStarted() {
        if (listener != null) {
            listener.onOpen();
        }
    }

    protected void notifyStopped() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Only the first len bytes are valid. LocalShellTransport reuses one array for every read, so
     * a listener that keeps the data must copy it.
     */
    protected void notifyData(byte[] buffer, int len) {
        if (listener != null) {
            listener.onData(buffer, len);
        }
    }

    protected void notifyReady() {
        if (listener != null) {
            listener.onReady();
        }
    }

    protected void notifyError(Exception e) {
        // The shared reporter records the error even when no listener is set.
        ExceptionReporter.getDefaultInstance().getCallback().logException(e);
        if (listener != null) {
            listener.onError(e);
        }
    }

    public abstract OsType getKind();

    protected abstract void applyEmulation(TerminalType emulation);

    protected abstract boolean setWindowSize(int cols, int rows, int widthPixels, int heightPixels);

    public abstract void sendSshMessage(ExecTask.OutputCallback callback) throws IOException, JSchException;

    public abstract void write(byte[] data);
}
