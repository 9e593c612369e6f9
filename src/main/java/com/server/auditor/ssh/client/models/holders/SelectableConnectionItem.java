/*
 * Connection list item with a selectable flag, true by default, and a ConnectionIcon listener.
 */
package com.server.auditor.ssh.client.models.holders;

import com.server.auditor.ssh.client.icons.ConnectionIcon;

public class SelectableConnectionItem extends ConnectionListItem {

    public boolean selectable = true;
    public ConnectionIcon listener;

}
