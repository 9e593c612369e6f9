/*
 * Two forwarded calls: an action code that yields a boolean, and a panel refresh.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * Calls the terminal's side panel forwards to the panel it shows.
 */
public interface PanelCallbacks {
    boolean dispatchAction(int action);

    void refreshPanel();
}
