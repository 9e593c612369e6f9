/*
 * Immutable pair of drawable resource ids, set once in the constructor and read back unchanged
 * through the two getters.
 */
package com.server.auditor.ssh.client.icons;

/**
 * A pair of drawables for one kind of connection: the plain icon and the one shown while it is
 * connected.
 */
public class ConnectionIcon {
    private final int iconResId;
    private final int activeIconResId;

    public ConnectionIcon(int iconResId, int activeIconResId) {
        this.iconResId = iconResId;
        this.activeIconResId = activeIconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getActiveIconResId() {
        return activeIconResId;
    }
}
