/*
 * Listener receiving a cancel, a chosen path, or a ConnectResult event.
 */
package com.server.auditor.ssh.client.transfer;

public interface TransferListener {

    void onCancel();

    void onPathChosen(String baseFilename);

    void onEvent(ConnectResult connectResult);

}
