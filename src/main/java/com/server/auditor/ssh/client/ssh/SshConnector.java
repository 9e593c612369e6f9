/*
 * Starts terminal sessions for a Connection. Remote targets are first checked for network; then
 * group-inherited properties and default ports are filled in, a history entry is created whose id
 * becomes the session id, and a new SshTerminalSession is handed to SessionManager. Each started
 * session gets a HostSessionListener that, on received data, updates the host's stored dates,
 * writes any startup snippet and brings up TerminalActivity. reconnect reopens the terminal of a
 * session already running for the host instead of starting another.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.session.Session2;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.TerminalEventListener;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.TimeUtils;
import com.server.auditor.ssh.client.util.groups.GroupConnectionTypeResolver;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;

import java.util.Date;

import org.apache.commons.lang3.Validate;

public final class SshConnector {

    /**
     * Returns the new session's history id, or 0 when the network check fails.
     */
    public static int connect(Context context, Connection connection) {
        return connectInternal(context, connection, true, null);
    }

    public static int connectSilently(Context context, Connection connection) {
        return connectInternal(context, connection, false, null);
    }

    /**
     * The result reaches the caller only through the callback, which also receives 0 on the
     * no-network path.
     */
    public static void connectWithListener(Context context, Connection connection, ConnectionCallback l) {
        connectInternal(context, connection, false, l);
    }

    private static int connectInternal(Context context, Connection connection, boolean openTerminal, ConnectionCallback l) {
        // Stays 0 on the no-network path, which is what both the caller and the callback receive
        // then.
        int sessionId = 0;

        if (!connection.getAddress().equals("localhost")
                && !connection.getAddress().equals("127.0.0.1")
                && connection.getItem() != ConnectionType.local
                && !AppUtils.checkNetworkOrShowDialog(context)) {
            if (l != null) {
                l.onResult(sessionId);
            }
        } else {
            // Group settings are applied before the port defaults, so a port inherited from the
            // group wins and the defaults fill only null or zero.
            applyHostSettings(connection);

            if (connection.getItem() == ConnectionType.ssh &&
                    (connection.getSshProperties().getRemotePort() == null ||
                            connection.getSshProperties().getRemotePort() == 0)) {
                // Example: an ssh port of null or 0 becomes 22, and a telnet port becomes 23;
                // other types keep their port.
                connection.getSshProperties().setRemotePort(22);
            }

            if (connection.getItem() == ConnectionType.telnet &&
                    (connection.getTelnetProperties().getRemotePort() == null ||
                            connection.getTelnetProperties().getRemotePort() == 0)) {
                connection.getTelnetProperties().setRemotePort(23);
            }

            sessionId = connectAndNotify(context, connection, openTerminal, l);
        }

        return sessionId;
    }

    private static int connectAndNotify(Context context, Connection connection, boolean openTerminal, ConnectionCallback l) {
        // The callback is invoked after SessionManager has been handed the session.
        final int sessionId = openSession(context, connection, openTerminal);

        if (l != null) {
            l.onResult(sessionId);
        }
        return sessionId;
    }

    private static int openSession(Context context, Connection connection, boolean openTerminal) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The history row is created first because its id identifies the session to
        // SessionManager, to the listener and to the caller.
        long historyId = AdapterRegistry.getInstance().getHistoryDatesDBAdapter().createItemByConnection(connection);

        SshTerminalSession session = new SshTerminalSession(PreferenceManager.getDefaultSharedPreferences(context),
                context.getResources().getAssets(), connection, null, metrics.scaledDensity);

        SessionManager.getInstance()
                .startConnection(connection,
                        session,
                        (int) historyId,
                        new HostSessionListener(context, connection, historyId),
                        true,
                        openTerminal);

        // Narrowed to int, as it was for startConnection; the listener keeps the full long.
        return (int) historyId;
    }

    public static void openTerminal(Context context, Connection connection, long historyId) {
        final Intent terminalActivityIntent = new Intent(context, TerminalActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a TerminalActivity already in the task and delivers
        // this intent to it, instead of stacking a new instance.
        terminalActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Bundle extras = new Bundle();

        // Throws NullPointerException for a null connection before the settings are applied or the
        // activity is started.
        Validate.notNull(connection);
        applyHostSettings(connection);
        terminalActivityIntent
        .putExtra("parameter_history", historyId)
        .putExtras(extras);
        context.startActivity(terminalActivityIntent);
    }

    // Opens the terminal of an already running session for this host, otherwise connects anew
    public static void reconnect(final Context context, Connection connection) {
        // The first used host whose non-null local id equals the connection's item id wins, and
        // its last date id serves as the history id.
        for (UsedHost host : SessionManager.getInstance().getUsedHosts()) {
            if (host.getLocalId() != null && host.getLocalId().equals(connection.getItemId())) {
                openTerminal(context, connection, host.getLastDateId());
                return;
            }
        }

        // Connects without the openTerminal flag; the session's listener starts TerminalActivity
        // once data arrives.
        connectSilently(context, connection);
    }

    private static void applyHostSettings(Connection connection) {
        // Only a Host with a group is changed; other connections pass through untouched.
        // both_ssh_telnet attaches both property sets, and other types attach none.
        if (connection instanceof Host
                && ((Host) connection).getGroup() != null) {

            final ConnectionType connectionType = GroupConnectionTypeResolver.resolveConnectionType(((Host) connection)
                    .getGroup().getIdInDatabase());

            switch (connectionType) {
                case ssh:
                    GroupSshPropertiesResolver.attachSshProperties((Host) connection);
                    break;
                case telnet:
                    GroupTelnetPropertiesResolver.attachTelnetProperties((Host) connection);
                    break;
                case both_ssh_telnet:
                    GroupSshPropertiesResolver.attachSshProperties((Host) connection);
                    GroupTelnetPropertiesResolver.attachTelnetProperties((Host) connection);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bound to one session: it holds that session's connection, the context used to start
     * activities, and the history id used to open its terminal.
     */
    private final static class HostSessionListener implements TerminalEventListener {
        private final Connection connection;
        private final Context context;
        private final long historyId;

        private HostSessionListener(Context context, Connection connection, long historyId) {
            this.connection = connection;
            this.context = context;
            this.historyId = historyId;
        }

        @Override
        public void onDataReceived(Session2 session) {
            final HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();

            // The database is updated only for a connection with a local id and an existing row;
            // both dates are set to the current time.
            if (connection.getLocalId() != null) {
                final HostDBModel hostDBModel = hostsDBAdapter.getItemByLocalId(connection.getLocalId());

                if (hostDBModel != null) {
                    hostDBModel.setRecentConnectionDate(TimeUtils.formatDateTime(new Date()));
                    hostDBModel.setInteractionDate(TimeUtils.formatDateTime(new Date()));
                    hostsDBAdapter.editByLocalId(hostDBModel.getIdInDatabase(), hostDBModel.toContentValues());
                }
            }

            // Only ssh and local connections send a startup snippet, and the session is cast to
            // TerminalSession for that; other types skip this switch.
            switch (connection.getItem()) {
                case ssh:
                    sendStartupSnippet((TerminalSession) session,
                            connection.getSshProperties());
                    break;
                case local:
                    sendStartupSnippet((TerminalSession) session,
                            connection.getLocalProperties());
                    break;
            }

            // Each call starts TerminalActivity with this session's history id; the flags keep
            // repeated calls from stacking new activities.
            final Bundle extras = new Bundle();
            final Intent terminalActivityIntent = new Intent(context, TerminalActivity.class);
            terminalActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            terminalActivityIntent
                    .putExtra("parameter_history", historyId)
                    .putExtras(extras);
            context.startActivity(terminalActivityIntent);
        }

        @Override
        public void onStatusChanged(int status) {
            final HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            if (connection.getLocalId() != null) {
                final HostDBModel hostDBModel = hostsDBAdapter.getItemByLocalId(connection.getLocalId());
                if (hostDBModel != null) {
                    hostDBModel.setInteractionDate(TimeUtils.formatDateTime(new Date()));
                    hostsDBAdapter.editByLocalId(hostDBModel.getIdInDatabase(), hostDBModel.toContentValues());
                }
            }
        }

        @Override
        public void onDataSent(Session2 session) {

        }

        private void sendStartupSnippet(TerminalSession session, ConnectionProperties connectionProperties) {
            // The snippet is sent only when the user is logged in, sync is enabled, the properties
            // exist and the expression is non-empty.
            if (SessionStorage.getInstance().isLoggedIn() &&
                    SessionStorage.getInstance().isSyncEnabled() &&
                    connectionProperties != null) {
                final SnippetItem snippetItem = connectionProperties.getSnippet();

                if (snippetItem != null && !TextUtils.isEmpty(snippetItem.getExpression())) {
                    // An enabled snippet gets a trailing newline so the line is submitted;
                    // otherwise the text is only typed at the prompt.
                    if (snippetItem.isEnabled()) {
                        session.write(snippetItem.getExpression() + "\n");
                    } else {
                        session.write(snippetItem.getExpression());
                    }
                }
            }
        }
    }
}
