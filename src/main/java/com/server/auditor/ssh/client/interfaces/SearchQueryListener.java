/*
 * A single setter delivers the current search text as the filter.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * Receives the text typed into a search field.
 */
public interface SearchQueryListener {
    void setFilter(String filter);
}
