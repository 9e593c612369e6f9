/*
 * Interface for callbacks on the open, error and close events around a disconnect.
 */
package com.valmenex.terminal.transport.base.events.listeners;

public interface DisconnectCallback {
    void onOpen();
    void onError(Exception e);
    void onClose();
}
