/*
 * One getter reports the current mode; reordering the ViewMode constants changes which flipper
 * child each mode shows.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * A list that can show its items as a list or as a grid; the mode's ordinal is the view
 * flipper's child index.
 */
public interface ConnectionsViewSettings {
    enum ViewMode {
        LIST_MODE, GRID_MODE
    }

    ViewMode getViewMode();
}
