/*
 * List item holder that adds selected and checked flags, a second icon and a Connection reference
 * to the base views.
 */
package com.server.auditor.ssh.client.models.holders;

import android.widget.ImageView;

import com.server.auditor.ssh.client.models.connections.Connection;

public class ConnectionListItem extends ListItemBase {

    public boolean selected = false;
    public boolean checked = false;

    public ImageView icon2;

    public Connection connection;
}
