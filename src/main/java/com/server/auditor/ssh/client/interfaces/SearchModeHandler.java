/*
 * Switches a screen into or out of search mode with one boolean flag.
 */
package com.server.auditor.ssh.client.interfaces;

public interface SearchModeHandler {
    void setSearchMode(boolean searchMode);
}
