/*
 * Mutable holder for one widget row: the remote-views factory fills it and reads it back when
 * drawing the row. Fields keep Java defaults except subtitle and highlighted, so an item whose
 * icon is never set keeps icon id 0.
 */
package com.server.auditor.ssh.client.screenwidget;

import com.server.auditor.ssh.client.models.connections.Connection;

public class WidgetListItem {

    private String title;
    /**
     * Number of open sessions to this host, counted when host items are built; terminal items
     * leave it at zero.
     */
    private int activeCount;
    private int iconResId;
    private ItemType owner;
    /**
     * Starts empty rather than null, so a row whose subtitle is never set shows empty footer text.
     */
    private CharSequence subtitle = "";
    private Connection connection;
    private boolean highlighted = false;
    /**
     * Session id for Terminals items; Hosts items never set it, so it stays zero for them.
     */
    private int connectionId;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    public void setIconResId(int resId) {
        this.iconResId = resId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setOwner(ItemType owner) {
        this.owner = owner;
    }

    public ItemType getOwner() {
        return owner;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }

    public CharSequence getSubtitle() {
        return subtitle;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnectionId(int connectionId) {
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    /**
     * The constant names are shown as section header text in the widget, so renaming a constant
     * changes what users see.
     */
    public enum ItemType {
        Hosts,
        Terminals
    }
}
