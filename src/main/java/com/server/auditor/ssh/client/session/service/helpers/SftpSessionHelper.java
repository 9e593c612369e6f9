/*
 * Opens, tracks and closes SFTP file-system sessions for a session storage service, keeping them
 * in a shared sparse array keyed by session id. openSession validates the connection, builds an
 * SSH provider and channel factory, and hands a successfully opened session to startSftpChannel,
 * which attaches lifecycle callbacks and starts it. Prompt callbacks from SshUserInfo can re-enter
 * openSession with a new identity or for a retry, or abort and close the session. Closing removes
 * entries from the shared array and can update the service notification.
 */
package com.server.auditor.ssh.client.session.service.helpers;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.sessiontype.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.TerminalEventListener;
import com.server.auditor.ssh.client.session.UserInfoQueue;
import com.server.auditor.ssh.client.session.events.TerminalSessionEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationKind;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.ssh.channel.impl.SftpChannelFactory;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshProvider;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.util.UriUtils;

import java.util.ArrayList;
import java.util.List;

public class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    public SftpSessionHelper(SessionStorageService service, UserInfoQueue userPrompts, SessionNotifier sessionNotifier, SparseArray<FileSystemSession> sessions) {
        super(service, userPrompts, sessionNotifier, sessions);
    }

    /**
     * Can run more than once for the same sessionId: the prompt callbacks below call it again
     * after an identity is chosen or a retry is requested. Failures at open time are reported
     * through SshUserInfo, the listener and an event-bus event rather than thrown.
     */
    public void openSession(final Connection connection, final int sessionId, final TerminalEventListener listener) {
        final SshUserInfo.PromptListener promptListener = new SshUserInfo.PromptListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType) {
                //Do nothing
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                // The rebuilt connection carries the chosen identity, and the whole open sequence
                // restarts from validation with it.
                Connection newConnection = applyIdentity(identity, connection);
                openSession(newConnection, sessionId, listener);
            }

            @Override
            public void onRetry() {
                openSession(connection, sessionId, listener);
            }

            @Override
            public void onAbort() {
                // The session is looked up through SessionManager rather than the local array, so
                // it may be null if it was never opened; the listener then receives null.
                SessionManager localSessionManager = com.server.auditor
                        .ssh
                        .client
                        .session
                        .SessionManager.getInstance();
                FileSystemSession session = localSessionManager.getSftpSession(sessionId);
                listener.onDataSent(session);
                closeSession(sessionId, true);
                if (session != null) {
                    // Detached after closing, so later callbacks from the stopped session no
                    // longer reach this helper.
                    session.setListener(null);
                }
            }
        };
        final SshUserInfo info = new SshUserInfo(service,
                connection,
                service.getSessionsState(),
                promptListener,
                sessionId
        );
        // When validation fails nothing is opened here; validateConnection receives info and can
        // use it to prompt the user.
        boolean validated = validateConnection(connection, info);
        if (validated) {
            // The SSH URI is built from the identity username, host address and remote port taken
            // from the connection's SSH properties.
            final SshProvider provider = new SshProvider(UriUtils.makeSshUri2(connection.getRemoteSshProperties().getIdentityUsername(),
                    connection.getAddress(), connection.getRemoteSshProperties().getRemotePort()),
                    connection.getRemoteSshProperties().getIdentity());
            provider.setProxy(info);
            // The column count is fixed at 60 for SFTP; it is not read from any terminal settings.
            provider.setColumns(60);
            SftpChannelFactory factory = new SftpChannelFactory(connection.getItemId(), service, provider);
            FileSystemSession session = null;
            try {
                // Any exception from open leaves session null, so the start step below is skipped
                // after the failure is reported.
                session = (FileSystemSession) factory.open();
            } catch (Exception e) {
                final TerminalSessionEvent terminalSessionEvent = new TerminalSessionEvent(SessionType.FileSystem, (int) connection.getItemId());
                EventBusHolder.getEventBus().post(terminalSessionEvent);
                info.reportFailure(service.getString(R.string.failed_on_create_sftp_session));
                listener.onStatusChanged(1);
                Crashlytics.logException(e);
            }
            if (session != null) {
                startSftpChannel(connection, listener, info, session);
            }
        }
    }

    /**
     * The listener is installed before start() so that connection, disconnection and error
     * callbacks raised after starting are delivered here.
     */
    private void startSftpChannel(final Connection connection, final TerminalEventListener listener, final SshUserInfo info, final FileSystemSession session) {
        session.setListener(new SessionListener() {
            @Override
            public void onReady() {
                // do nothing
            }

            @Override
            public void onConnected() {
                info.notifySuccess();
                listener.onDataReceived(session);
            }

            @Override
            public void onDisconnected() {
                SessionManager localSessionManager = com.server.auditor.ssh.client.session.SessionManager.getInstance();
                // Disconnection closes the session through SessionManager with notification
                // enabled, then posts the FileSystem event keyed by the connection item id.
                localSessionManager.closeSftpSession(connection.getItemId(), true);
                final TerminalSessionEvent terminalSessionEvent = new TerminalSessionEvent(SessionType.FileSystem, (int) connection.getItemId());
                EventBusHolder.getEventBus().post(terminalSessionEvent);
                info.dequeueRequest();
                listener.onDataSent(session);
            }

            @Override
            public void onError(Exception e) {
                SessionManager localSessionManager = com.server.auditor.ssh.client.session.SessionManager.getInstance();
                localSessionManager.closeSftpSession(connection.getItemId(), true);
                final TerminalSessionEvent terminalSessionEvent = new TerminalSessionEvent(SessionType.FileSystem, (int) connection.getItemId());
                EventBusHolder.getEventBus().post(terminalSessionEvent);
                info.reportFailure(session.getLog().getText());
                listener.onStatusChanged(1);
            }
        });
        session.start();
    }

    public void closeSession(long sessionId, boolean showNotification) {
        // The presence check uses the local array, but the session object to stop is fetched from
        // SessionManager. If stop throws, the exception is printed and the entry is still removed.
        if (sessions.get((int) sessionId) != null) {
            SessionManager localSessionManager = com.server.auditor
                    .ssh
                    .client
                    .session
                    .SessionManager.getInstance();
            FileSystemSession session = localSessionManager.getSftpSession((int) sessionId);
            try {
                session.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            sessions.remove((int) sessionId);
            if (showNotification) {
                final NotificationKind kind = NotificationKind.NOTIFICATION_STOP_SFTP_SESSION;
                service.updateNotification(kind);
            }
        }
    }

    public void closeAllSessions() {
        // The try wraps the whole loop, so if any stop throws, the remaining sessions are not
        // stopped, and the array is neither cleared nor the notification updated. For an empty
        // array nothing happens, including no notification.
        try {
            if(sessions.size() != 0) {
                for (int i = 0; i < sessions.size(); i++) {
                    int sessionId = sessions.keyAt(i);
                    FileSystemSession session = sessions.get(sessionId);
                    session.stop();
                }
                sessions.clear();
                final NotificationKind kind = NotificationKind.NOTIFICATION_STOP_SFTP_SESSION;
                service.updateNotification(kind);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The ids come from SparseArray keys, which it keeps in ascending order. An empty array gives
     * an empty list.
     */
    public List<Integer> getSessionIds() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < sessions.size(); ++i) {
            ids.add(sessions.keyAt(i));
        }
        return ids;
    }
}
