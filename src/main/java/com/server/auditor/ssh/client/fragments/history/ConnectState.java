/*
 * Declares five connection states: unknown, connecting, success, canceled and failed.
 */
package com.server.auditor.ssh.client.fragments.history;

public enum ConnectState {
    unknown,
    connecting,
    success,
    canceled,
    failed,
}
