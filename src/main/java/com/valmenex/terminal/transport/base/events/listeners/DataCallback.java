/*
 * Callbacks for open, error, close and ready, plus received bytes with a length.
 */
package com.valmenex.terminal.transport.base.events.listeners;

public interface DataCallback {
    void onOpen();
    void onError(Exception e);
    void onData(byte[] data, int len);
    void onClose();
    void onReady();
}
