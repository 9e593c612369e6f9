/*
 * Copies a database row's id, key names and order into a plain mutable holder. The constructor
 * keeps the array reference it gets from the model.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * One stored row of four keys of the additional keyboard, with its sort order.
 */
public class ShortcutGroup {
    private long localId;
    private String[] keys;
    /**
     * The sort key is a double and compares numerically, so 1.5 sorts between 1 and 2.
     */
    private double order;

    public ShortcutGroup(ShortcutsTrainDBModel model) {
        localId = model.getId();
        keys = model.getShortcuts();
        order = model.getOrder();
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public double getOrder() {
        return order;
    }

    public void setOrder(double order) {
        this.order = order;
    }
}
