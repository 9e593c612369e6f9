/*
 * A click arrives as a row position; edit and delete act on the current selection.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * Item actions of a selectable list screen.
 */
public interface GridItemHandler {
    void handleItemClick(int position);

    void editSelectedItem();

    void deleteSelectedItems();
}
