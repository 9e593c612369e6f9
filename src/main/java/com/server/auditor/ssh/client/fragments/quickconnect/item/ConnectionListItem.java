/*
 * Base of the quick connect list rows. Each subclass supplies the connection, icon, title,
 * description and command its row stands for, and decides how the row matches a filter. The static
 * helpers turn a connection into a command line or a display address, and a stored time into a
 * label.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.hostops.ConnectionTagFormatter;
import com.server.auditor.ssh.client.icons.ConnectionIcon;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.util.TimeUtils;

import java.net.URI;
import java.util.Date;

/**
 * One row of the quick connect list: a section (a string resource id), a label, and the command
 * that choosing the row puts into the command field.
 */
public abstract class ConnectionListItem {

    private final int sectionId;
    /**
     * Mutable so a row's label can change after the row is built; sectionId cannot.
     */
    private CharSequence label;
    // Only host items show tags, so only they read the tag links from the database.
    protected final ConnectionTagFormatter tagProvider = this instanceof HostItem
            ? new ConnectionTagFormatter(TermiusApplication.getTermiusAppContext()) : null;

    /**
     * tagProvider is already set when this runs: field initializers run before the constructor
     * body, and instanceof sees the subclass.
     */
    public ConnectionListItem(int sectionId, CharSequence label) {
        this.sectionId = sectionId;
        this.label = label;
    }

    public int getSectionId() {
        return sectionId;
    }

    public CharSequence getLabel() {
        return label;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    /**
     * "ssh [user@]host[ -p port]" or "telnet [-l user] host [port]", the forms the quick connect
     * field parses.
     */
    protected static String buildCommand(Connection connection) {
        // Any connection that is not telnet gets the ssh form and its SSH properties.
        boolean telnet = connection.getItem() == ConnectionType.telnet;
        ConnectionRemoteProperties properties = telnet ? connection.getTelnetProperties() : connection.getSshProperties();
        // When the chosen protocol has no properties, neither user nor port is written. Example:
        // user "root", address "host1" and port 2222 give "ssh root@host1 -p 2222"; telnet with
        // user "admin" and port 23 gives "telnet -l admin host1 23".
        String user = properties == null ? null : properties.getIdentityUsername();
        Integer port = properties == null ? null : properties.getRemotePort();
        StringBuilder command = new StringBuilder(telnet ? "telnet " : "ssh ");
        if (telnet) {
            if (!TextUtils.isEmpty(user)) command.append("-l ").append(user).append(' ');
            command.append(connection.getAddress());
            // A null, zero or negative port is left out.
            if (port != null && port > 0) command.append(' ').append(port);
        } else {
            if (!TextUtils.isEmpty(user)) command.append(user).append('@');
            command.append(connection.getAddress());
            if (port != null && port > 0) command.append(" -p ").append(port);
        }
        return command.toString();
    }

    /**
     * The connection's URI without its scheme, e.g. "root@example.com:22"; the address when it has
     * no URI.
     */
    protected static String getAddress(Connection connection) {
        URI uri = connection.getUri();
        return uri == null ? connection.getAddress() : uri.getSchemeSpecificPart().replaceFirst("^//", "");
    }

    protected static CharSequence formatDate(String dateTime) {
        // The result is the relative day label, a comma, and then the time of day formatted by
        // DateUtils with the device's time settings.
        Date date = TimeUtils.parseDateTime(dateTime);
        return TimeUtils.getRelativeDayLabel(date.getTime()) + ", " + DateUtils.formatDateTime(
                TermiusApplication.getTermiusAppContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    @Nullable
    public abstract ConnectionIcon getIcon();

    @Nullable
    public abstract Connection getConnection();

    @NonNull
    public abstract String getCommand();

    @NonNull
    public abstract CharSequence getDescription(String[] keywords, boolean isFilterEnabled);

    @NonNull
    public abstract CharSequence getTitle(String[] keywords);

    public abstract long getStableId();

    public abstract boolean matches(String pattern);
}
