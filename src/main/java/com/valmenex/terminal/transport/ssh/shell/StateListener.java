/*
 * Receives notice that a connection is ready, has failed or has closed.
 */
package com.valmenex.terminal.transport.ssh.shell;

public interface StateListener {
    void onReady();
    void onFailure(Exception e);
    void onClosed();
}
