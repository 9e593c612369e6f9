/*
 * Manages terminal sessions (SSH, telnet and local) for a session storage service.
 * openTerminalSession picks a transport provider from the connection type, builds a terminal
 * channel factory and hands the opened session to startTerminalSession, which wires lifecycle
 * callbacks that update history records, notifications, analytics and event-bus events. Session
 * ids double as local ids of history-dates rows, and usedHosts is rebuilt from those rows whenever
 * the session set changes via notifyChanged. Closing paths stop sessions, cancel host
 * notifications and remove entries from the shared sparse array, then trigger notifyChanged.
 */
package com.server.auditor.ssh.client.session.service.helpers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.util.LogFormatter;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HistoryDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HistoryDatesDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdateEvent;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.TerminalEventListener;
import com.server.auditor.ssh.client.session.UserInfoQueue;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.session.events.SessionName;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.session.events.TerminalSessionEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.NotificationKind;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;
import com.server.auditor.ssh.client.ssh.channel.impl.TerminalChannelFactory;
import com.server.auditor.ssh.client.ssh.transport.local.LocalTransportProvider;
import com.server.auditor.ssh.client.ssh.transport.ssh.SshOptionsProvider;
import com.server.auditor.ssh.client.ssh.transport.HostConnectionFactory;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.events.HostEvents;
import com.server.auditor.ssh.client.analytics.events.SessionEvents;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TerminalSessionHelper extends SessionHelper<TerminalSession> {

    /**
     * A copy-on-write list, so iterations elsewhere see a stable snapshot while refreshUsedHosts
     * clears and refills it.
     */
    private final List<UsedHost> usedHosts = new CopyOnWriteArrayList<>();
    /**
     * Optional buffer for diagnostic lines. removeSession checks it for null before appending.
     */
    private StringBuilder debugLog;

    public TerminalSessionHelper(SessionStorageService service, UserInfoQueue userPrompts, SessionNotifier sessionNotifier, SparseArray<TerminalSession> sessions) {
        super(service, userPrompts, sessionNotifier, sessions);
    }

    public List<UsedHost> getUsedHosts() {
        return usedHosts;
    }

    @Override
    public synchronized void notifyChanged() {
        refreshUsedHosts();
        super.notifyChanged();
    }

    public void setDebugLog(StringBuilder debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * Each session key is looked up as a history-dates local id, then its history id is looked up
     * in the history table. Only sessions with both rows become UsedHost entries, so a session
     * without history rows is silently absent. For example, session 7 whose dates row points to
     * history 3 yields UsedHost(history 3, dates 7).
     */
    public void refreshUsedHosts() {
        HistoryDBAdapter historyDBAdapter = AdapterRegistry.getInstance().getHistoryDBAdapter();
        HistoryDatesDBAdapter historyDatesDBAdapter = AdapterRegistry.getInstance().getHistoryDatesDBAdapter();
        usedHosts.clear();
        for (int i = 0; i < sessions.size(); ++i) {
            HistoryDatesDBModel historyDatesDBModel = historyDatesDBAdapter.getItemByLocalId(sessions.keyAt(i));
            if (historyDatesDBModel != null) {
                HistoryDBModel historyDBModel = historyDBAdapter.getItemByLocalId(historyDatesDBModel.getHistoryId());
                if (historyDBModel != null) {
                    usedHosts.add(new UsedHost(historyDBModel, historyDatesDBModel));
                }
            }
        }
    }

    /**
     * May re-enter itself from the prompt callbacks below, for example after the user picks SSH or
     * telnet for an undecided connection, chooses an identity, or retries. autoStart and showLogs
     * are carried through each re-entry unchanged.
     */
    public void openTerminalSession(@NonNull final Connection connection,
                                    @NonNull final SshTerminalSession sshSession,
                                    @NonNull final Integer sessionId,
                                    @NonNull final TerminalEventListener listener,
                                    final boolean autoStart,
                                    final boolean showLogs) {
        SshUserInfo.PromptListener promptListener = new SshUserInfo.PromptListener() {
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType) {
                // The chosen type is stored on the connection and written to the history record
                // before reopening, so the re-entered call takes the matching switch branch
                // instead of prompting again.
                setConnectionType(connection, connectionType);
                updateHistoryRecord(connection, sessionId, connectionType);
                openTerminalSession(connection, sshSession, sessionId, listener, autoStart, showLogs);
            }

            @Override
            public void onIdentitySelected(Identity identity) {
                Connection newConnection = applyIdentity(identity, connection);
                openTerminalSession(newConnection, sshSession, sessionId, listener, autoStart, showLogs);
            }

            @Override
            public void onRetry() {
                openTerminalSession(connection, sshSession, sessionId, listener, autoStart, showLogs);
            }

            @Override
            public void onAbort() {
                // The history-dates row for this session id is marked canceled before closing, so
                // history views refreshed by the HistoryUpdateEvent below show the abort.
                HistoryDatesDBModel model = getHistoryDates(sessionId);
                if (model != null) {
                    model.setStatus(ConnectState.canceled.ordinal());
                    updateHistoryDates(sessionId, model);
                }
                SessionManager localSessionManager = com.server.auditor
                        .ssh
                        .client
                        .session
                        .SessionManager.getInstance();
                TerminalSession session = localSessionManager.getSession(sessionId);
                listener.onStatusChanged(0);
                closeTerminalSession(sessionId, true);
                EventBusHolder.getEventBus().post(new HistoryUpdateEvent());
                if (session != null) {
                    session.setListener(null);
                }
            }
        };
        final SshUserInfo info = new SshUserInfo(service,
                connection,
                sessionsState,
                promptListener,
                sessionId,
                autoStart,
                showLogs
        );
        if (showLogs) {
            info.showConnectionLogs();
        }
        ChannelProvider channelProvider = null;
        boolean validated;
        // Each branch sets channelProvider for the factory below. The both_ssh_telnet and none
        // cases prompt for a type and return, and reopening happens in onConnectionTypeSelected.
        // The default branch leaves channelProvider null and still continues.
        switch (connection.getItem()) {
            case ssh:
                validated = validateConnection(connection, info);
                // An invalid SSH connection stops here; validateConnection receives info and can
                // use it to prompt.
                if (!validated) return;
                Identity identity = connection.getSshProperties().getIdentity();
                SshOptionsProvider sshOptionsProvider = new SshOptionsProvider(connection.getUri(), identity);
                channelProvider = sshOptionsProvider;
                sshOptionsProvider.setKeepAlive(sshSession.isUseSshAgentForwarding());
                sshOptionsProvider.setAgentForwarding(sshSession.isHostOsPermission());
                sshOptionsProvider.setConnectTimeout(sshSession.getCompressionLevel());
                sshOptionsProvider.setProxy(info);
                sshOptionsProvider.setRows(sshSession.getKeepAliveMaxCount());
                sshOptionsProvider.setKeepAliveInterval(sshSession.getConnectionTimeout());
                sshOptionsProvider.setColumns(sshSession.getKeepAliveInterval());
                break;
            case local:
                channelProvider = new LocalTransportProvider(connection.getLocalProperties().getWorkingDirectory());
                break;
            case telnet:
                // The telnet port falls back to "23" when it is null or 0; otherwise it is used as
                // is, so port 2323 becomes "2323".
                channelProvider = new HostConnectionFactory(
                        connection.getAddress(),
                        connection.getTelnetProperties().getRemotePort() == null
                                || connection.getTelnetProperties().getRemotePort() == 0 ? "23" : Integer.toString(connection.getTelnetProperties().getRemotePort()),
                        connection.getTelnetProperties().getIdentity()
                );
                break;
            case both_ssh_telnet:
            case none:
                info.promptConnectionType();
                return;
            default:
                break;
        }

        // When no charset is set, the title falls back to "UTF-8".
        final String title = TextUtils.isEmpty(connection.getCharset()) ? "UTF-8" : connection.getCharset();
        TerminalChannelFactory factory = new TerminalChannelFactory(
                sessionId,
                service,
                sshSession.getColumns(),
                sshSession.getRows(),
                sshSession.getTerminalWidth(),
                sshSession.getTerminalHeight(),
                ColorSchemes.findByName(sshSession.getColorScheme()),
                /*transport provider*/ channelProvider
        );
        factory.setTitle(title);
        // The emulation name is lowercased before the TerminalType lookup.
        factory.setStateListener(TerminalType.fromValue(sshSession.getEmulation().toLowerCase()));
        factory.setHistorySize(sshSession.getBackBufferSize());
        factory.setAutoStart(autoStart);
        TerminalSession terminalSession = null;
        try {
            terminalSession = (TerminalSession) factory.open();
        } catch (Exception e) {
            // Only SSH connections get a user-facing failure report here. Analytics, the listener
            // status and crash logging apply to every type.
            if (connection.getItem() == ConnectionType.ssh) {
                info.reportFailure(service.getString(R.string.failed_on_create_terminal_session));
            }
            SessionEvents.trackConnectionFailure(preferences, false);
            listener.onStatusChanged(0);
            Crashlytics.logException(e);
        }
        if (terminalSession != null) {
            startTerminalSession(connection, sshSession, sessionId, listener, autoStart, showLogs, info, terminalSession);
        }
    }

    /**
     * The history record is found through the session's history-dates row. Any type other than ssh
     * is treated as telnet, taking telnet properties and default port 23 instead of the SSH
     * properties and 22.
     */
    private void updateHistoryRecord(Connection connection, Integer sessionId, ConnectionType connectionType) {
        HistoryDatesDBModel model = getHistoryDates(sessionId);
        if (model != null) {
            HistoryDBAdapter hdb = AdapterRegistry.getInstance().getHistoryDBAdapter();
            HistoryDBModel record = hdb.getItemByLocalId(model.getHistoryId());
            ConnectionRemoteProperties props;
            Integer defaultPort;
            if (connectionType == ConnectionType.ssh) {
                props = connection.getSshProperties();
                defaultPort = 22;
            } else { //Telnet
                props = connection.getTelnetProperties();
                defaultPort = 23;
            }
            applyRemoteProperties(record, props, defaultPort);
            record.setConnectionType(connectionType.name());
            record.setCharset(connection.getCharset());
            record.setFontSize(connection.getFontSize());
            record.setColorScheme(connection.getColorScheme());
            AdapterRegistry
                    .getInstance()
                    .getHistoryDBAdapter()
                    .editByLocalId(model.getHistoryId(), record.toContentValues());
        }
    }

    /**
     * A null props leaves the record untouched. A port of null or 0 stores the default, so telnet
     * with port 0 stores 23. Username and password overwrite the stored values only when
     * non-empty, so blanks keep what the record already has.
     */
    private void applyRemoteProperties(HistoryDBModel record, ConnectionRemoteProperties props, Integer defaultPort) {
        if (props != null) {
            Integer port = props.getRemotePort();
            String username = props.getIdentityUsername();
            String password = props.getIdentityPassword();
            if (port != null && port != 0) record.setPort(port);
            else record.setPort(defaultPort);
            if (!TextUtils.isEmpty(username)) record.setUsername(username);
            if (!TextUtils.isEmpty(password)) record.setPassword(password);
        }
    }

    private void startTerminalSession(@NonNull final Connection connection, @NonNull final SshTerminalSession sshSession, @NonNull final Integer sessionId, @NonNull final TerminalEventListener listener, final boolean autoStart, boolean showLogs, final SshUserInfo info, final TerminalSession terminalSession) {
        if (showLogs) {
            // Log messages may arrive off the main thread; each is reposted to the main looper
            // before going on the event bus as a SessionName.
            terminalSession.getLog().setListener(new TransportLog.MessageListener() {
                @Override
                public void onMessage(final Pair<Integer, String> message) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            EventBusHolder.getEventBus().post(new SessionName(message.second));
                        }
                    });
                }
            });
        }
        terminalSession.getDisplay().setTitle(connection.getAddress());
        terminalSession.setListener(new SessionListener() {
            @Override
            public void onReady() {
                // Records success and the detected OS icon in the history-dates row, then rebuilds
                // usedHosts so the host list reflects the new state.
                HistoryDatesDBModel model = getHistoryDates(sessionId);
                if (model != null) {
                    model.setHostOsName(ConnectionIcons.fromOsType(terminalSession.getOsType()).name());
                    model.setStatus(ConnectState.success.ordinal());
                    updateHistoryDates(sessionId, model);
                    refreshUsedHosts();
                }
                // Telnet sessions stop here, skipping the OS-based notification, the host OS
                // update and OS analytics.
                if (terminalSession.getTransportType() == TransportType.Telnet) {
                    return;
                }
                OsType os = terminalSession.getOsType();

                if (terminalSession.isOsKnown() && autoStart) {
                    notificationBuilder.showConnectionNotification(connection,
                            sessionId, ConnectionIcons.fromOsType(os));
                }

                if (connection.getLocalId() != null) {
                    HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().
                            getItemByLocalId(connection.getLocalId());
                    // A missing host row returns early, which also skips the trackOsType call
                    // below.
                    if (hostDBModel == null) return;
                    hostDBModel.setOsModelType(ConnectionIcons.fromOsType(terminalSession.getOsType()));
                    // The host's OS type is saved through the API adapter, not the local DB
                    // adapter used to read it.
                    AdapterRegistry.getInstance().getHostsApiAdapter().putItem(hostDBModel);
                }

                HostEvents.trackOsType(os.name());
            }

            @Override
            public void onConnected() {

                // Deferred until SshUserInfo reports it is finished. It detaches itself from info
                // first, then acts only if SessionManager still holds the session. A session
                // closed in the meantime only gets a debug log line, so a late connect after a
                // disconnect does not show notifications or post start events.
                SshUserInfo.OnFinishListener finishListener = new SshUserInfo.OnFinishListener() {
                    @Override
                    public void onFinished() {
                        info.setListener((SshUserInfo.OnFinishListener) null);
                        SessionManager localSessionManager = com.server.auditor
                                .ssh
                                .client
                                .session
                                .SessionManager.getInstance();
                        if (localSessionManager.getSession(sessionId) != null) {
                            LogFormatter.appendLogLine(debugLog, "TerminalSessionHelper", String.format("onConnect session id %d", sessionId));
                            if (autoStart) {
                                if (connection.getLocalId() != null) {
                                    HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().
                                            getItemByLocalId(connection.getLocalId());
                                    // For a saved host, the notification uses the host row's
                                    // stored OS icon. A local connection without a host row uses
                                    // the android icon. In both cases the OS must be known.
                                    if (terminalSession.isOsKnown() && hostDBModel != null) {
                                        notificationBuilder.showConnectionNotification(connection, sessionId, hostDBModel.getOsModelType());
                                    } else if (terminalSession.isOsKnown() && connection.getItem() == ConnectionType.local) { // local
                                        notificationBuilder.showConnectionNotification(connection, sessionId, ConnectionIcons.ConnectionIcon.android);
                                    }
                                } else {
                                    if (terminalSession.isOsKnown() && connection.getItem() == ConnectionType.local) { // local
                                        notificationBuilder.showConnectionNotification(connection, sessionId, ConnectionIcons.ConnectionIcon.android);
                                    }
                                }
                            }
                            listener.onDataReceived(terminalSession);
                            LogFormatter.appendLogLine(debugLog, "TerminalSessionHelper", String.format("after start session id %d", sessionId));
                            // The true flag records a successful connection, in contrast to the
                            // false flag used on failure paths.
                            SessionEvents.trackConnectionFailure(preferences, true);
                            EventBusHolder.getEventBus().post(new ConnectionsChangedEvent());
                            EventBusHolder.getEventBus().post(new SessionStartEvent(SessionType.Terminal, connection, terminalSession, sessionId));
                        } else {
                            AppLogger.debug("DisconnectRace", "useless onconnect");
                        }
                    }
                };
                info.setListener(finishListener);
                // notifySuccess is called only for ssh, local and telnet; for other types the
                // finish listener is registered but not triggered from here.
                if (connection.getItem() == ConnectionType.ssh ||
                        connection.getItem() == ConnectionType.local ||
                        connection.getItem() == ConnectionType.telnet) {
                    info.notifySuccess();
                }
            }

            @Override
            public void onDisconnected() {
                // The listener is told before the session is closed and removed. Only ssh and
                // telnet dequeue their pending user-info request.
                listener.onDataSent(terminalSession);
                closeTerminalSession(sessionId, true);
                if (connection.getItem() == ConnectionType.ssh || connection.getItem() == ConnectionType.telnet) {
                    info.dequeueRequest();
                }
            }

            @Override
            public void onError(Exception e) {
                if (connection.getItem() == ConnectionType.ssh ||
                        connection.getItem() == ConnectionType.local ||
                        connection.getItem() == ConnectionType.telnet) {
                    // The failure text is the session's transport log, and the same text is stored
                    // as the history error message below.
                    info.reportFailure(terminalSession.getLog().getText());
                }
                HistoryDatesDBModel model = getHistoryDates(sessionId);
                if (model != null) {
                    model.setStatus(ConnectState.failed.ordinal());
                    model.setErrorMessage(terminalSession.getLog().getText());
                    updateHistoryDates(sessionId, model);
                }
                closeTerminalSession(sessionId, true);
                SessionEvents.trackConnectionFailure(preferences, false);
                listener.onStatusChanged(0);
            }
        });
        terminalSession.start();
    }

    public void closeSessionsFor(Connection connection) {
        // Iterates over a copy because closeTerminalSession ends in notifyChanged, which clears
        // and refills usedHosts. Only used hosts whose local id equals the connection's item id
        // are closed. The closed notification is updated at the end even when nothing matched.
        for (UsedHost usedHost : new ArrayList<>(usedHosts)) {
            if (usedHost.hasHostId() && usedHost.getLocalId().equals(connection.getItemId())) {
                closeTerminalSession(usedHost.getItemId(), true);
            }
        }
        service.updateNotification(NotificationKind.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * The long id is cast to int for the sparse-array lookup. An unknown id does nothing.
     * Exceptions from stop or the follow-up steps are printed, and the session is removed from the
     * array regardless.
     */
    public void closeTerminalSession(long sessionId, boolean showNotification) {
        Log.d("TermSessionHelp", "closeTerminalSession");
        TerminalSession session = sessions.get((int) sessionId);
        if (session != null) {
            try {
                session.stop();
                for (UsedHost usedHost : usedHosts) {
                    // Only the first used host with this session id has its notification
                    // cancelled.
                    if (usedHost.getItemId() == sessionId) {
                        notificationBuilder.cancelHostNotification(usedHost);
                        break;
                    }
                }
                Log.d("TermSessionHelp", "Post Event SessionDisconnected");
                EventBusHolder.getEventBus().post(new TerminalSessionEvent(SessionType.Terminal, (int) sessionId));
                SessionEvents.trackFirstSessionLength(preferences, (int) sessionId, session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeSession(sessionId, showNotification);
        }
    }

    /**
     * Deletes the entry, then optionally updates the service notification, and finishes with
     * notifyChanged so usedHosts is rebuilt without this session.
     */
    private void removeSession(long sessionId, boolean showNotification) {
        sessions.delete((int) sessionId);
        if (debugLog != null) {
            LogFormatter.appendLogLine(debugLog, "TerminalSessionHelper",
                    String.format("delete session id %d in %s",
                            sessionId,
                            com.server.auditor.ssh.client.session.SessionManager.getInstance()
                                    .getSessionIds()
                    )
            );
        }

        if (showNotification) {
            final NotificationKind kind = NotificationKind.NOTIFICATION_CONNECTION_CLOSED;
            service.updateNotification(kind);
        }

        notifyChanged();
    }

    public void closeAllSessions() {
        try {
            if (sessions.size() != 0) {
                // The inner loop keeps the last used host whose id matches, since it does not
                // break. The try wraps the whole loop, so an exception from any session stops the
                // loop and skips clearSessions, leaving the array populated.
                for (int i = 0; i < sessions.size(); i++) {
                    int sessionId = sessions.keyAt(i);
                    TerminalSession session = sessions.valueAt(i);
                    UsedHost connection = null;
                    for (UsedHost usedHost : usedHosts) {
                        if (usedHost.getItemId() == sessions.keyAt(i)) {
                            connection = usedHost;
                        }
                    }
                    session.stop();
                    if (connection != null) notificationBuilder.cancelHostNotification(connection);
                    SessionEvents.trackFirstSessionLength(preferences, (int) sessionId, session);
                }
                clearSessions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the array in one step, then updates the notification once and calls notifyChanged,
     * which rebuilds usedHosts as empty.
     */
    private void clearSessions() {
        LogFormatter.appendLogLine(debugLog, "TerminalSessionHelper", String.format("clear sessions list"));
        sessions.clear();

        final NotificationKind kind = NotificationKind.NOTIFICATION_CONNECTION_CLOSED;
        service.updateNotification(kind);

        notifyChanged();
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

    /**
     * The session id is used directly as the local id of the history-dates row; the result is null
     * when no such row exists.
     */
    private HistoryDatesDBModel getHistoryDates(long id) {
        HistoryDatesDBAdapter hda = AdapterRegistry.getInstance().getHistoryDatesDBAdapter();
        return hda.getItemByLocalId(id);
    }

    /**
     * Writes the whole model back to the history-dates row with the same local id.
     */
    private void updateHistoryDates(long id, HistoryDatesDBModel record) {
        HistoryDatesDBAdapter hda = AdapterRegistry.getInstance().getHistoryDatesDBAdapter();
        hda.editByLocalId(id, record.toContentValues());
    }
}
