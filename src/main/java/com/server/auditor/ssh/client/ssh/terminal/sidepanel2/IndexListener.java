/*
 * Callback receiving the position of a selected index.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

public interface IndexListener {
    void onIndexSelected(int position);
}
