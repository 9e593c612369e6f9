/*
 * Adds an item id to the shared views; it holds -1 until assigned.
 */
package com.server.auditor.ssh.client.models.holders;

public class ListItemBase extends ListItemViews {

    public long itemId = -1;
}
