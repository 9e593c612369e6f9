/*
 * Receives shell output chunks and reports of errors and warnings.
 */
package com.valmenex.terminal.transport.ssh.shell;

public interface ShellListener {
    void onError(Exception e);

    void onData(byte[] buff, int i);

    void onWarning(Exception ignored);
}
