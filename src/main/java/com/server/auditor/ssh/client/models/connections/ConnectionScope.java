/*
 * Two constants with lower-case names, so name() yields "local" or "remote".
 */
package com.server.auditor.ssh.client.models.connections;

/**
 * Where a connection runs: on this device (local shell) or on a remote host.
 */
public enum ConnectionScope {
    local,
    remote
}
