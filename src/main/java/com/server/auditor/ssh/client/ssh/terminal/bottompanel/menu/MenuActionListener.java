/*
 * Callbacks for terminal menu actions; copy and search callbacks receive the selected text and its
 * size.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

public interface MenuActionListener {
    void onCopy(int size, String title);

    void onPaste();

    void onSearchGoogle(int size, String title);

    void onSearchServerFault(int size, String title);
}
