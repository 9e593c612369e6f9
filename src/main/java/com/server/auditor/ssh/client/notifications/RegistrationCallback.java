/*
 * Receives a registration's outcome: either the new or stored id, or a failure.
 */
package com.server.auditor.ssh.client.notifications;

public interface RegistrationCallback {

    public void onRegistrationComplete(String id);

    public void onRegistrationFailed();

}
