/*
 * Interface for callbacks on a connection's open, error and close events.
 */
package com.valmenex.terminal.transport.base.events.listeners;

public interface ConnectionCallback {
    void onOpen();
    void onError(Exception e);
    void onClose();
}
