/*
 * Builds and posts Android notifications for open terminal connections, port-forwarding rules and
 * SFTP sessions. The summary notification is returned to the caller without being posted.
 * Per-connection and per-rule notifications are posted here under an id hashed from a type name
 * plus an id, and the cancel methods recompute that same id to remove them. Those per-item
 * notifications share a grouped builder and carry a Close action that starts SessionStorageService
 * with the item's id. Both per-item show methods do nothing unless the "notification" and
 * "expanded_notifications" preferences are true; each defaults to true when unset.
 */
package com.server.auditor.ssh.client.session.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;

public class SessionNotifier {

    /**
     * Fixed int computed once, when the class loads, from a string's hashCode.
     */
    public final static int appNameHash = "Northwind".hashCode();

    /**
     * Source of resources, preferences, intents and the notification service for every method;
     * kept for the notifier's lifetime.
     */
    private Context context;

    public SessionNotifier(Context context) {
        this.context = context;
    }

    /**
     * Counts of zero leave out their line. Example: 2 sessions, 0 rules, 1 SFTP gives two inbox
     * lines, content text of those two strings joined by a newline, and action VIEW_CONNECTIONS.
     */
    public Notification buildSummaryNotification(NotificationKind notificationKind,
                                                 int sessionsSize,
                                                 int sessionSftpSize,
                                                 int portForwardingRulesSize) {
        Intent intentSingleSession = new Intent(context, SshNavigationDrawerActivity.class);
        intentSingleSession.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final NotificationCompat.Builder builder = createBaseBuilder();

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));

        String value = "";

        // The tap action prefers connections, then port forwarding; when both counts are zero it
        // falls to VIEW_SFTP, even if the SFTP count is zero as well.
        if (sessionsSize != 0) {
            value = String.format(context.getString(R.string.current_connections_1d), sessionsSize);
            inboxStyle.addLine(value);

            intentSingleSession.setAction("VIEW_CONNECTIONS");
        } else if (portForwardingRulesSize > 0) {
            intentSingleSession.setAction("VIEW_PORT_FORWARDING");
        } else {
            intentSingleSession.setAction("VIEW_SFTP");
        }

        if (portForwardingRulesSize != 0) {
            String portForwarding = String.format(context.getString(R.string.current_port_forwardings_1d), portForwardingRulesSize);

            inboxStyle.addLine(portForwarding);

            // A newline is added only between entries, so the text never starts with a separator.
            if (!TextUtils.isEmpty(value)) {
                value += "\n";
            }

            value += "" + portForwarding;
        }

        if (sessionSftpSize != 0) {
            String sftpSessions = String.format(context.getString(R.string.current_sftp_session_1d), sessionSftpSize);

            inboxStyle.addLine(sftpSessions);

            if (!TextUtils.isEmpty(value)) {
                value += "\n";
            }

            value += "" + sftpSessions;
        }

        final PendingIntent pendingIntentSingleSession =
                PendingIntent.getActivity(context, 0, intentSingleSession, 0);

        // NOTIFICATION_NONE leaves the notification without ticker text.
        if (!notificationKind.equals(NotificationKind.NOTIFICATION_NONE)) {
            builder.setTicker(context.getString(notificationKind.getTextResId()));
        }

        builder.setContentIntent(pendingIntentSingleSession)
                .setStyle(inboxStyle)
                .setPriority(Notification.PRIORITY_MIN)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setAutoCancel(true)
                .setContentText(value)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(false);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isExpandedNotification = sharedPreferences.getBoolean("expanded_notifications", true);

        // With expanded notifications off, this later setPriority call replaces PRIORITY_MIN with
        // the default priority.
        if (!isExpandedNotification) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        return builder.build();
    }

    /**
     * The content PendingIntent uses the rule's id + 1 as its request code, while the Close action
     * and the posted notification use the id itself, so each rule gets its own PendingIntents.
     */
    public void showPortForwardingNotification(IPFRule ipfRule, Connection connection) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isNotificationEnabled = sharedPreferences.getBoolean("notification", true);
        boolean isExpandedNotification = sharedPreferences.getBoolean("expanded_notifications", true);

        if (!isNotificationEnabled || !isExpandedNotification) {
            return;
        }

        Intent intentSingleSession = new Intent(context, SshNavigationDrawerActivity.class);
        intentSingleSession.setAction("VIEW_PORT_FORWARDING");

        final int notificationId = getPortForwardingNotificationId(ipfRule) + 1;

        Intent closeSessionIntent = new Intent(context, SessionStorageService.class);
        closeSessionIntent.setAction("action_close_port_forwarding_rule");
        // The rule id is stored as a long, under the same key and type that the connection Close
        // intent uses.
        closeSessionIntent.putExtra("connection_close_item", (long) ipfRule.getId());

        final String title;

        if (!TextUtils.isEmpty(connection.getTitle())) {
            title = connection.getTitle();
        } else {
            title = connection.getAddress();
        }

        // The dynamic icon is the fallback; only the exact type strings "Remote Rule" and "Local
        // Rule" select another icon.
        int icPFDynamic = R.drawable.ic_pf_dynamic_active_circle;

        if (ipfRule.getType().equals("Remote Rule")) {
            icPFDynamic = R.drawable.ic_pf_remote_active_circle;
        } else if (ipfRule.getType().equals("Local Rule")) {
            icPFDynamic = R.drawable.ic_pf_local_active_circle;
        }

        final String description = PFRulesDBAdapter.makeDescriptionString(ipfRule.getType(),
                ipfRule.getBoundAddress(), ipfRule.getLocalPort(), ipfRule.getHost(),
                ipfRule.getRemotePort());

        // Group "pf_rules" keeps rule notifications together and apart from the "terminals" group.
        NotificationCompat.Builder builder = createGroupBuilder("pf_rules");

        // FLAG_ONE_SHOT lets the Close PendingIntent be sent only once.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intentSingleSession, 0))
                .setContentTitle(context.getString(R.string.pf_rule_notification_title) + title)
                .setContentText(description)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icPFDynamic))
                .addAction(R.drawable.ic_action_close, context.getString(R.string.close),
                        PendingIntent.getService(context, getPortForwardingNotificationId(ipfRule), closeSessionIntent, PendingIntent.FLAG_ONE_SHOT));

        // Posted under the same id that cancelPortForwardingNotification recomputes for this rule.
        postNotification(getPortForwardingNotificationId(ipfRule), builder);
    }

    private void postNotification(int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Cancels every notification the app has posted, not only the ones posted by this class.
     */
    public void cancelAll2() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // Notification id derived from the rule's type and id
    private int getPortForwardingNotificationId(IPFRule PfRule) {
        // Example: type "Local Rule" and id 5 hash the string "Local Rule5".
        return (PfRule.getType() + PfRule.getId()).hashCode();
    }

    /**
     * The given id goes into both the Close extra and the notification id, so cancelling must use
     * the same connection type and id.
     */
    public void showConnectionNotification(Connection connection, long id, ConnectionIcons.ConnectionIcon icon) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isNotificationEnabled = sharedPreferences.getBoolean("notification", true);
        boolean isExpandedNotification = sharedPreferences.getBoolean("expanded_notifications", true);

        if (!isNotificationEnabled || !isExpandedNotification) {
            return;
        }

        Intent intentSingleSession = new Intent(context, SshNavigationDrawerActivity.class);
        intentSingleSession.setAction("VIEW_CHOSEN_CONNECTIONS");
        intentSingleSession.putExtra("active_connection_item", id);
        intentSingleSession.putExtra("connection_item", connection);

        Intent closeSessionIntent = new Intent(context, SessionStorageService.class);
        closeSessionIntent.setAction("action_close_chosen_connection");
        closeSessionIntent.putExtra("connection_close_item", id);

        final String title = getConnectionTitle(connection);
        // The content text is the connection type's enum name; only ssh connections show their
        // charset instead.
        String text = connection.getItem().name();

        if (connection.getItem() == ConnectionType.ssh) {
            text = connection.getSshProperties().getCharset();
        }

        int resIc = ConnectionIcons.DEFAULT_ICON.getIconResId();

        if (ConnectionIcons.getIcon(icon).getIconResId() != resIc) {
            resIc = ConnectionIcons.getIcon(icon).getIconResId();
        }

        NotificationCompat.Builder builder = createGroupBuilder("terminals");
        // As with rules, the activity uses id + 1 as its request code, and the Close service and
        // notification use the id itself.
        builder.setContentIntent(PendingIntent.getActivity(context, getConnectionNotificationId(connection, id) + 1, intentSingleSession, 0))
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resIc))
                .addAction(R.drawable.ic_action_close, context.getString(R.string.close),
                        PendingIntent.getService(context, getConnectionNotificationId(connection, id), closeSessionIntent, PendingIntent.FLAG_ONE_SHOT));

        postNotification(getConnectionNotificationId(connection, id), builder);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either one falls back to the address.
     */
    private String getConnectionTitle(Connection connection) {
        if (!TextUtils.isEmpty(connection.getTitle())) {
            return connection.getTitle();
        } else {
            return connection.getAddress();
        }
    }

    /**
     * Not auto-cancelled, so tapping does not remove the notification. High priority, service
     * category and public visibility apply to every per-item notification; s is the group key.
     */
    private NotificationCompat.Builder createGroupBuilder(String s) {
        NotificationCompat.Builder builder = createBaseBuilder();
        builder.setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setGroup(s);
        return builder;
    }

    /**
     * Each builder starts here, so every notification gets the small icon that Android requires
     * for posting.
     */
    private NotificationCompat.Builder createBaseBuilder() {
        return new NotificationCompat
                .Builder(context)
                .setSmallIcon(R.drawable.ic_notification);
    }

    public void cancelPortForwardingNotification(IPFRule ipfRule) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getPortForwardingNotificationId(ipfRule));
    }

    public void cancelHostNotification(UsedHost host) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is recomputed from the host's connection type and its item id, which is narrowed
        // to int and then widened back to long for the call.
        notificationManager.cancel(getConnectionNotificationId(host, (int) host.getItemId()));
    }

    // Notification id derived from the connection type and the given id
    private int getConnectionNotificationId(Connection connection, long id) {
        // Example: type ssh with id 12 hashes the string "ssh12".
        return (connection.getItem().name() + id).hashCode();
    }
}
