package com.server.auditor.ssh.client.ssh;

/**
 * Told the history id of the session a connect call started, or 0 when none was started.
 */
public interface ConnectionCallback {
    void onResult(int result);
}
