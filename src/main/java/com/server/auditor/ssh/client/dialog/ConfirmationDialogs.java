/*
 * Configures one shared AlertDialog.Builder for several confirmation prompts and returns it,
 * leaving the caller to add buttons and show it. Each method sets a title, message, icon and
 * cancelable flag on that builder. A later call only overwrites the fields it sets, so
 * deleteRecentConnectionDialog, which sets no title, keeps any title from an earlier call.
 * deleteKeysDialog builds its message from a singular or plural resource and names each connection
 * that uses the key.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class ConfirmationDialogs {

    /**
     * Every method changes this one instance, so dialogs built from it in a row share state.
     */
    private AlertDialog.Builder builder;

    public ConfirmationDialogs(AlertDialog.Builder builder) {
        setBuilder(builder);
    }

    public AlertDialog.Builder deleteGroupDialog() {
        builder.setTitle(R.string.dialog_title_delete_group)
            .setMessage(R.string.dialog_message_delete_group)
            .setIcon(R.drawable.ic_warning_grey600_36dp)
            .setCancelable(true);

        return builder;
    }

    /**
     * Confirmation dialog for connecting to wireless device.
     */
    public AlertDialog.Builder wirelessConnectingDialog() {
        builder
            .setTitle(R.string.title_promt_wireless_connecting)
            .setIcon(R.drawable.ic_warning_grey600_36dp)
            .setMessage(R.string.promt_wireless_connecting)
            .setCancelable(true);

        return builder;
    }

    /**
     * No icon is set here, so an icon set by an earlier call on the same builder stays.
     */
    public AlertDialog.Builder clearRecentConnectionsDialog() {
        builder.setTitle(R.string.title_promt_clear_all_recent_connection)
                .setMessage(R.string.promt_clear_all_recent_connection)
                .setCancelable(false);
        return builder;
    }

    /**
     * For example, a note "web" produces the resource text followed by " web?".
     */
    public AlertDialog.Builder deleteRecentConnectionDialog(String note) {
        String message = AdapterRegistry.getInstance().getResources().getString(R.string.message_delete_recent_connection);
        builder
            .setMessage(message + " " + note + "?")
            .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder parsePrivateKeyDialog() {
        builder
        .setTitle(R.string.title_alert_parse_private_key)
        .setIcon(R.drawable.ic_warning_grey600_36dp)
        .setMessage(R.string.alert_parse_private_key)
        .setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder logoutDialog() {
        builder.setTitle(R.string.logout_alert_title)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.logout_alert_message)
                .setCancelable(false);
        return builder;
    }

    /**
     * A non-empty title takes precedence; otherwise the address is used, even if empty.
     */
    private String describeConnection(Connection connection) {
        String connectionTitle = connection.getAddress();
        if (!TextUtils.isEmpty(connection.getTitle())) {
            connectionTitle = connection.getTitle();
        }
        return connectionTitle;
    }

    /**
     * Creates alert dialog asking to confirm deletion of an ssh key and
     * listing the connections that use it.
     * @param connections - Affected connections
     */
    public AlertDialog.Builder deleteKeysDialog(String sshKeyLabel, List<Connection> connections) {
        //Get pattern-resource
        int patternRes;
        String pattern;
        // More than one connection uses the plural pattern, exactly one uses the singular, and an
        // empty list throws IllegalArgumentException.
        int connectionsSize = connections.size();
        if(connectionsSize > 1)
            patternRes = R.string.delete_key_many_auth_alert_message;
        else if(connectionsSize == 1)
            patternRes = R.string.delete_key_alert_message;
        else
            throw new IllegalArgumentException("How can you delete 0 ssh keys?O_o");

        //Get resource string with connection message
        pattern = AdapterRegistry.getInstance().getResources().getString(patternRes);
        //Fill string with label
        String message = String.format(pattern, sshKeyLabel);
        //Load message into StringBuilder
        StringBuilder sb = new StringBuilder(message);
        // With several connections each name goes on its own line after "\n - ". A single one is
        // added on the same line after " - ". For example, connections titled "a" and one with
        // only address "h" give the message followed by "\n - a\n - h".
        if (connectionsSize > 1) {
            for (Connection connection : connections)
                sb.append("\n - ")
                        .append(describeConnection(connection));
        } else
            sb.append(" - ")
                    .append(describeConnection(connections.get(0)));
        //Fill message and set other params
        builder.setMessage(sb.toString())
                .setCancelable(true)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setTitle(R.string.delete_key_alert_title);
        return builder;
    }

    /**
     * Later method calls configure the new builder; the old one keeps whatever was already set on
     * it.
     */
    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }
}
