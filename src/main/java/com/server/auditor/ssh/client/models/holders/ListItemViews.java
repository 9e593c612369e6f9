/*
 * Public view references for one list entry: two icons, text fields for name, description, host,
 * port and badge, and a container layout.
 */
package com.server.auditor.ssh.client.models.holders;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ListItemViews {

    public ImageView icon;
    public ImageView statusIcon;

    public TextView name;
    public TextView description;
    public TextView hostname;
    public TextView port;
    public TextView badge;

    public RelativeLayout container;
}
