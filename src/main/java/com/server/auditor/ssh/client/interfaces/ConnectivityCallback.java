/*
 * Two callbacks, one for each direction of a network change.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * Told when the device gains or loses its network connection.
 */
public interface ConnectivityCallback {
    void onConnected();

    void onDisconnected();
}
