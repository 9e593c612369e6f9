/*
 * Opens, tracks and closes SSH port forwarding sessions inside the array that the session service
 * owns. A start validates the connection, then builds an SSH provider for the rule from the user's
 * connection settings. A channel factory opens the session, and a listener is attached before the
 * session is started. Prompt callbacks (identity chosen, retry) run the same start path again, and
 * abort closes the session. Session events then report the outcome to the user, refresh the
 * notification and broadcast changes. Closing stops each session, cancels its rule notification
 * and removes it from the array.
 */
package com.server.auditor.ssh.client.session.service.helpers;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.transport.ssh.PortForwardTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.events.SessionEvents;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.UserInfoQueue;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationKind;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.ssh.settings.ConnectionSettings;
import com.server.auditor.ssh.client.ssh.channel.impl.PortForwardChannelFactory;
import com.server.auditor.ssh.client.ssh.transport.ssh.PortForwardSshProvider;

import java.util.ArrayList;
import java.util.List;

public class PortForwardingManager extends SessionHelper<BackgroundSession> {
    public PortForwardingManager(SessionStorageService service, UserInfoQueue sessionsState, SessionNotifier notificationBuilder,
                                 SparseArray<BackgroundSession> sessions) {
        super(service, sessionsState, notificationBuilder, sessions);
    }

    public void startPortForwarding(final Connection connection, final IPFRule rule, final long localId) {
        // These callbacks answer user prompts raised through the user info object, and each one
        // restarts or ends this same start flow.
        final SshUserInfo.PromptListener listener = new SshUserInfo.PromptListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType type) {
                // doesn't matter for port forwarding
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                // The identity is applied to a copy, so the caller's connection object is not
                // changed by the retry.
                Connection connectionCopy = applyIdentity(identity, connection);
                startPortForwarding(connectionCopy, rule, localId);
            }

            @Override
            public void onRetry() {
                // A retry repeats the whole flow with the unchanged connection, validation
                // included.
                startPortForwarding(connection, rule, localId);
            }

            @Override
            public void onAbort() {
                // The handle is fetched before closeSession removes the entry, and its listener is
                // cleared afterwards so the session sends no more callbacks.
                BackgroundSession session = com.server.auditor.ssh.client.session.SessionManager
                        .getInstance().getTerminalHandle(localId);
                closeSession(localId);
                if (session != null) {
                    session.setListener(null);
                }
            }
        };

        // Ties prompts and results to this local id in the shared queue.
        final SshUserInfo userInfo = new SshUserInfo(service, connection, sessionsState, listener, localId);

        // When validation fails, a failure has been reported or a username prompt raised, and the
        // prompt callbacks above may start the flow again.
        if(validateConnection(connection, userInfo)) {
            // Settings are read from the shared preferences on every start.
            ConnectionSettings sshSettings = new ConnectionSettings(preferences);

            PortForwardSshProvider sshProvider = new PortForwardSshProvider(connection.getUri(), connection.getRemoteSshProperties().getIdentity());
            sshProvider.setPortForwardRule(rule);
            sshProvider.setConnectTimeout(sshSettings.getConnectionTimeout());
            sshProvider.setColumns(sshSettings.getKeepAliveInterval());
            sshProvider.setKeepAliveInterval(sshSettings.getConnectionTimeout());
            sshProvider.setRows(sshSettings.getKeepAliveMaxCount());
            sshProvider.setProxy(userInfo);

            PortForwardChannelFactory sshStreamFactory = new PortForwardChannelFactory(localId, service, sshProvider);
            BackgroundSession session = null;
            try {
                // Any exception from opening the channel is caught here, and the session then
                // stays null.
                session = (BackgroundSession) sshStreamFactory.open();
            } catch (Exception ex) {
                // The failure is shown to the user only for SSH connections, but it is tracked and
                // logged for every connection type.
                if(connection.getItem() == ConnectionType.ssh) {
                    userInfo.reportFailure(service.getString(R.string.failed_on_create_background_session));
                }
                SessionEvents.trackConnectionFailure(preferences, false);
                Crashlytics.logException(ex);
            }

            // The session could not be created, the failure is already reported
            if (session != null) {
                startSession(connection, rule, localId, userInfo, session);
            }
        }
    }

    private void startSession(final Connection connection, final IPFRule rule, final long localId,
                              final SshUserInfo userInfo, final BackgroundSession session) {
        // The listener is attached before start so that no callback is lost.
        session.setListener(new SessionListener() {
            @Override
            public void onReady() {

            }
            @Override
            public void onConnected() {
                // On a successful connect, the pending prompt request is resolved, the change is
                // broadcast, and a notification for this rule is shown.
                userInfo.notifySuccess();
                notifyChanged();
                notificationBuilder.showPortForwardingNotification(rule, connection);
            }
            @Override
            public void onError(Exception e) {
                final String errorTitle = session.getLog().getText();
                // The session log text and the exception message are joined with no separator.
                String message = errorTitle + e.getMessage();
                userInfo.reportFailure(message);
                closeSession(localId);
            }
            @Override
            public void onDisconnected() {
                // The pending request is dequeued before the session is closed.
                userInfo.dequeueRequest();
                closeSession(localId);
                notifyChanged();
            }
        });
        session.start();
    }

    public void closeAll() {
        BackgroundSession session;
        // Each session is handled inside its own try block, so an exception from one does not stop
        // the rest from closing.
        for(int i = 0; i <  sessions.size(); i++) {
            session = sessions.valueAt(i);
            try {
                // Here the rule comes from the session's transport, whereas closeSession looks it
                // up in the database by local id.
                final PortForwardTransport transport = (PortForwardTransport) session.getTransport();
                final IPFRule rule = transport.getForwardingRule();
                notificationBuilder.cancelPortForwardingNotification(rule);
                session.stop();
                SessionEvents.trackPortForwardingSession(session);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // The array is emptied even for sessions whose stop threw an exception.
        sessions.clear();
        // Runs after the array is cleared, so the counts no longer include port forwarding
        // sessions.
        service.updateNotification(NotificationKind.NOTIFICATION_CONNECTION_CLOSED);
        notifyChanged();
    }

    /**
     * 1. Stops sessions if it was created
     * 2. Removes it from open sessions array
     */
    public synchronized void closeSession(long localId) {
        // A missing id, or an id of zero or below, makes this method do nothing, with no
        // notification update and no broadcast.
        BackgroundSession session = sessions.get((int) localId);
        if(session != null && localId > 0) {
            try {
                session.stop();
                RuleDBModel rule = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemByLocalId(localId);
                notificationBuilder.cancelPortForwardingNotification(rule);
                SessionEvents.trackPortForwardingSession(session);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            // The entry is removed even when stopping the session or cancelling its notification
            // threw an exception.
            sessions.remove((int)localId);
            service.updateNotification(NotificationKind.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyChanged();
        }
    }

    /**
     * Returns a new list of keys in the array's ascending key order; later changes to the array do
     * not alter it.
     */
    public List<Integer> getSessionIds() {
        List<Integer> response = new ArrayList<>();
        for(int i = 0; i <  sessions.size(); i++) {
            response.add(sessions.keyAt(i));
        }
        return response;
    }
}
