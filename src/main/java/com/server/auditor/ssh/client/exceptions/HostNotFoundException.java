/*
 * Checked exception that carries only a message text.
 */
package com.server.auditor.ssh.client.exceptions;

/**
 * Thrown by HostManager.updateHost when the host row to update is not in the database.
 */
public class HostNotFoundException extends Exception {

    public HostNotFoundException(String message) {
        super(message);
    }
}
