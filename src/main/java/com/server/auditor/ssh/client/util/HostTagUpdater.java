/*
 * Refreshes a list row from a connection URI. It builds a Host from the URI and stores it in the
 * ConnectionListItem kept as the view's tag, then shows the label and address in the holder's text
 * views.
 */
package com.server.auditor.ssh.client.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.net.URI;

public class HostTagUpdater {
    @SuppressLint("DefaultLocale")
    public static ConnectionListItem updateHostTag(
            View view,
            URI uri,
            String label,
            String groupName,
            Integer redirectMode,
            String logging) {

        // The view's tag must already be a ConnectionListItem, otherwise the cast or the later
        // field access fails.
        ConnectionListItem holder = (ConnectionListItem) view.getTag();

        String address = "";
        // With a null URI the address stays "" and holder.connection keeps its earlier value.
        if (uri != null) {
            address = AppUtils.formatUriAddress(uri);

            Host host = new Host(
                    uri.getHost(),
                    label,
                    new SshProperties(
                            uri.getPort(),
                            groupName,
                            redirectMode,
                            logging,
                            new Identity(uri.getUserInfo(), null, null, true)));

            holder.connection = host;
        }

        // With no label, the address becomes the title and the description is cleared. Otherwise
        // the label is the title and the address moves to the description. Either text view may be
        // absent from the layout.
        if (TextUtils.isEmpty(label)) {
            if (holder.name != null)
                holder.name.setText(address);

            if (holder.description != null)
                holder.description.setText("");
        } else {
            if (holder.name != null)
                holder.name.setText(label);

            if (holder.description != null)
                holder.description.setText(address);
        }

        return holder;
    }
}
