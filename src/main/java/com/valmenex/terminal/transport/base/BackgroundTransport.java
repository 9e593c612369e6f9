/*
 * Transport fixed to the Background session category that forwards open, close and error events to
 * one optional DisconnectCallback; each notify method does nothing while no listener is set.
 */
package com.valmenex.terminal.transport.base;

import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.events.listeners.DisconnectCallback;

public abstract class BackgroundTransport extends AbstractTransport {

    private DisconnectCallback listener;

    protected BackgroundTransport() {
        super(SessionType.Background);
    }

    /**
     * A later call replaces the earlier listener, and passing null silences further events.
     */
    public final void setListener(DisconnectCallback listener) {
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

    protected void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

}
