/*
 * A bound Android service that owns three id-keyed arrays of open sessions (terminal, SFTP and
 * port forwarding) and keeps a foreground notification that summarizes how many of each are open.
 * Three helper objects receive these same arrays, plus a shared prompt queue and notifier, when
 * the service is created. They open, close and list sessions and write the results into the arrays
 * the service counts. Close requests arrive as event bus events, which can come from notification
 * intents sent to this service. A background countdown, started and stopped by further events,
 * closes everything when it runs out. The service stops itself on unbind only when all three
 * arrays are empty.
 */
package com.server.auditor.ssh.client.session.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.util.LogFormatter;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.TerminalEventListener;
import com.server.auditor.ssh.client.session.UserInfoQueue;
import com.server.auditor.ssh.client.session.events.BackgroundTimeoutEvent;
import com.server.auditor.ssh.client.session.events.SessionCloseEvent;
import com.server.auditor.ssh.client.session.events.StopBackgroundTimerEvent;
import com.server.auditor.ssh.client.session.service.helpers.PortForwardingManager;
import com.server.auditor.ssh.client.session.service.helpers.SftpSessionHelper;
import com.server.auditor.ssh.client.session.service.helpers.TerminalSessionHelper;
import com.server.auditor.ssh.client.session.service.notification.NotificationKind;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.util.EventBusHolder;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * Bound service that serves as a session repository.
 * All session related operations should be done via this class.
 * Service holds array of currently open sessions(port forwarding sessions, sftp sessions, console sessions)
 * Each session inside service is identified by its ID.
 */
public class SessionStorageService extends Service implements SessionRegistry {

    private static final String TAG = "SessionStorageService";

    /**
     * Local binder implementation to provide access to client code.
     */
    public class LocalBinder extends Binder {
        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
    /**
     * One binder instance is returned to every client, so all bound clients reach this same
     * service object.
     */
    private final LocalBinder binder = new LocalBinder();

    /**
     * Currently running terminal sessions (shell)
     */
    private final SparseArray<TerminalSession> connections = new SparseArray<>();

    /**
     * Currently running SFTP sessions
     */
    private final SparseArray<FileSystemSession> sftpSessions = new SparseArray<>();

    /**
     * Currently running port forwarding sessions
     */
    private final SparseArray<BackgroundSession> portForwardingSessions = new SparseArray<>();
    /**
     * Shared with all three helpers so that their prompts and results go through one queue.
     */
    private final UserInfoQueue sessionsState = new UserInfoQueue();
    private SessionNotifier notificationBuilder;
    private SharedPreferences preferences;
    /**
     * Stays null while no countdown is running; the start handler creates a timer only when this
     * is null.
     */
    private CountDownTimer backgroundTimer;

    private PortForwardingManager portForwardingManager;
    private TerminalSessionHelper connectionManager;
    private SftpSessionHelper sftpManager;
    /**
     * The same builder is handed to the terminal helper and returned by getLog, so callers see its
     * lines as they are appended.
     */
    private StringBuilder logBuffer = new StringBuilder();


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.debug(TAG, "onBind = " + this.toString());
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLogger.debug(TAG, "onUnbind = " + this.toString());
        // While any session is open the service keeps running after the last client unbinds;
        // otherwise it stops itself.
        if (!hasOpenSessions()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Returns the live buffer rather than a snapshot, so later appends are visible through it.
     */
    public StringBuilder getLog() {
        return logBuffer;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The intent can be null when the system restarts a service, so it is checked before its
        // action is read.
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                if ("action_close_chosen_connection".equals(intent.getAction())) {
                    // A missing extra reads as -1 and posts nothing; any other long is narrowed to
                    // int, so values outside the int range wrap around.
                    long connectionId = readCloseItemId(intent);
                    if (connectionId != -1) {
                        // Send a message to close connection immediately
                        EventBusHolder.getEventBus().post(new SessionCloseEvent(SessionType.Terminal, (int) connectionId));
                    }
                } else if ("action_close_port_forwarding_rule".equals(intent.getAction())) {
                    long id = readCloseItemId(intent);
                    if (id != -1) {
                        // The event is handled by closeSessionEvent in this same service, so
                        // closes coming from notifications and from app code take the same route.
                        EventBusHolder.getEventBus().post(new SessionCloseEvent(SessionType.Background, (int) id));
                    }
                }
            }
        }

        // Tells Android not to recreate the service if it is killed; the open sessions would not
        // survive that anyway.
        return START_NOT_STICKY;
    }

    protected long readCloseItemId(Intent intent) {
        // Reads the id under a fixed extra key and falls back to -1 when the extra is absent.
        return intent.getLongExtra("connection_close_item", -1);
    }

    public UserInfoQueue getSessionsState() {
        return sessionsState;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug(TAG, "onCreate = " + this.toString());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationBuilder = new SessionNotifier(this);

        // Each helper receives the live array it manages, not a copy, so its puts and removes
        // change the counts that updateNotification and hasOpenSessions read here.
        connectionManager = new TerminalSessionHelper(this, sessionsState, notificationBuilder, connections);
        portForwardingManager = new PortForwardingManager(this, sessionsState, notificationBuilder, portForwardingSessions);
        sftpManager = new SftpSessionHelper(this, sessionsState, notificationBuilder, sftpSessions);
        // Only the terminal helper writes to the shared debug log.
        connectionManager.setDebugLog(logBuffer);

        // Registration comes last so no event is handled before the helpers exist.
        EventBusHolder.getEventBus().register(this);
    }

    /**
     * Closes all sessions and unsubscribes from events
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.debug(TAG, "onDestroy = " + this.toString());

        // This runs before closeAll, so the notification is built while the session arrays are
        // still filled.
        updateNotification(NotificationKind.NOTIFICATION_DESTROY_SERVICE);

        // Closes terminals first, then SFTP sessions, then port forwarding, and unregisters only
        // afterwards.
        closeAll();
        EventBusHolder.getEventBus().unregister(this);
    }

    /**
     * Stores session in local storage.
     */
    @Override
    public void addPortForwardingSession(long id, BackgroundSession session) {

        // The id is narrowed to int, and an existing entry with the same key is replaced.
        portForwardingSessions.put(((int)id), session);
        updateNotification(NotificationKind.NOTIFICATION_START_PORT_FORWARDING);
        portForwardingManager.notifyChanged();
    }

    /**
     * Adds session to open sessions storage.
     * After call this method you may read session by id via getTerminalSession.
     */
    @Override
    public void addTerminalSession(long id, TerminalSession session, boolean shouldNotify) {

        // Stored first so the notification counts built below already include this session.
        connections.put(((int)id), session);
        LogFormatter.appendLogLine(logBuffer, "SessionStorageService", String.format("put session id %d in %s", id, SessionManager.getInstance().describeStorageService()));
        // With shouldNotify false the session is stored and logged, but the notification and the
        // change broadcast are left alone.
        if (shouldNotify) {
            updateNotification(NotificationKind.NOTIFICATION_START_CONNECTION);
            connectionManager.notifyChanged();
        }
    }

    /**
     * Indicates that SFTP session was created.
     */
    @Override
    public void addSftpSession(long id, FileSystemSession session) {
        // Unlike the other add methods, this one updates the notification but posts no change
        // event.
        sftpSessions.put((int)id, session);
        updateNotification(NotificationKind.NOTIFICATION_START_SFTP_SESSION);
    }

    /**
     * Retrieves terminal session by its id
     */
    public TerminalSession getTerminalSession(long id) {
        // Returns null when no session is stored under the narrowed id.
        return connections.get(((int)id));
    }

    /**
     * Retrieves SFTP session by its id
     */
    public FileSystemSession getSftpSession(long id) {
        return sftpSessions.get((int)id);
    }

    /**
     * Retrieves port forwarding session by its id
     */
    public BackgroundSession getPortForwardingSession(long id) {
        return portForwardingSessions.get((int)id);
    }

    /**
     * Only forwards to the terminal helper; the session reaches the array later through
     * addTerminalSession.
     */
    public void startConnection(final Connection connection, SshTerminalSession auditableTerminal, int localId, TerminalEventListener eventListener,
                                boolean incomingConnectionFromPortForwardingRule, boolean fromPendingPortForwardingRule) {
        connectionManager.openTerminalSession(connection, auditableTerminal, localId, eventListener, incomingConnectionFromPortForwardingRule, fromPendingPortForwardingRule);
    }

    public void startPortForwarding(final Connection connection, final IPFRule rule, long id) {
        portForwardingManager.startPortForwarding(connection, rule, id);
    }

    /**
     * Starts new SFTP session (Secure file transfer protocol)
     *
     * @param id       Connection to open the session for
     * @param localId  Local session id
     * @param listener Listener to receive events from the session
     */
    public void startSftpSession(Connection id, int localId, TerminalEventListener listener) {
        sftpManager.openSession(id, localId, listener);
    }

    /**
     * Only forwards to the terminal helper, passing the flag that controls whether the
     * notification is refreshed.
     */
    public void closeTerminal(long sessionId, boolean tryToUpdateNotification) {
        connectionManager.closeTerminalSession(sessionId, tryToUpdateNotification);
    }

    /**
     * Closes all sessions related with the connection
     */
    public void closeConnection(Connection id) {
        connectionManager.closeSessionsFor(id);
    }

    public void closeAllConnections() {
        connectionManager.closeAllSessions();
    }

    /**
     * Each id list comes from the matching helper, not from the arrays here directly.
     */
    public List<Integer> getConnectionIds() {
        return connectionManager.getSessionIds();
    }

    public List<Integer> getSftpIds() {
        return sftpManager.getSessionIds();
    }

    public List<UsedHost> getUsedHosts() {
        return connectionManager.getUsedHosts();
    }

    public void closeAllPortForwardingRules() {
        portForwardingManager.closeAll();
    }

    public List<Integer> getPortForwardingIds() {
        return portForwardingManager.getSessionIds();
    }

    /**
     * Synchronized on the service, while the helper's closeSession also locks the helper, so the
     * two locks differ.
     */
    public synchronized void closePortForwarding(long localId) {
        portForwardingManager.closeSession(localId);
    }

    /**
     * Only forwards to the SFTP helper together with the flag saying whether a background timer
     * triggered the close.
     */
    public void closeSftpSession(long localId, boolean fromBackgroundTimer) {
        sftpManager.closeSession(localId, fromBackgroundTimer);
    }

    public void closeAllSftpSessions() {
        sftpManager.closeAllSessions();
    }

    /**
     * Updates notification so that it contains information about running connection/sessions
     */
    public void updateNotification(NotificationKind notificationKind) {
        // When the user preference is off, this method does nothing at all: it neither starts nor
        // stops the foreground state.
        boolean showNotification = preferences.getBoolean("notification", true);
        if (showNotification) {
            // Once every array is empty the foreground state is dropped, its notification is
            // removed, and all notifier notifications are cancelled.
            if (!hasOpenSessions()) {
                stopForeground(true);
                notificationBuilder.cancelAll2();
            } else {
                // The counts are read at call time; for example, 2 terminals, 0 SFTP sessions and
                // 1 forwarding rule are passed as 2, 0, 1.
                Notification summaryNotification = notificationBuilder.buildSummaryNotification(notificationKind,
                        connections.size(), sftpSessions.size(), portForwardingSessions.size());
                startForeground(SessionNotifier.appNameHash, summaryNotification);
            }
        }
    }

    /**
     * Rebuilds the summary with no specific change kind. When no session is open it leaves the
     * current notification as it is, unlike updateNotification.
     */
    public void refreshNotification() {
        boolean showNotification = preferences.getBoolean("notification", true);
        if (showNotification && hasOpenSessions()) {
            Notification summaryNotification = notificationBuilder.buildSummaryNotification(NotificationKind.NOTIFICATION_NONE,
                    connections.size(), sftpSessions.size(), portForwardingSessions.size());
            startForeground(SessionNotifier.appNameHash, summaryNotification);
        }
    }

    /**
     * Hides the notification even when the preference is on and sessions are still open.
     */
    public void hideNotification() {
        stopForeground(true);
        notificationBuilder.cancelAll2();
    }

    /**
     * True as long as any of the three arrays has at least one entry.
     */
    private boolean hasOpenSessions() {
        return connections.size() != 0 || sftpSessions.size() != 0 || portForwardingSessions.size() != 0;
    }

    /**
     * Closes all open connections.
     */
    public void closeAll() {
        closeAllConnections();
        closeAllSftpSessions();
        closeAllPortForwardingRules();
    }

    @Subscribe
    public void closeSessionEvent(SessionCloseEvent event) {
        // Maps the session type to the matching close call; any other type is ignored.
        switch (event.type) {
            case Terminal:
                closeTerminal(event.sessionId, true);
                break;
            case FileSystem:
                // Passes true as the background-timer flag for every SFTP close that arrives by
                // event.
                closeSftpSession(event.sessionId, true);
                break;
            case Background:
                closePortForwarding(event.sessionId);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a timer that closes all sessions when the given timeout expires
     */
    @Subscribe
    public void startBackgroundTimer(BackgroundTimeoutEvent event) {
        // A negative timeout is ignored, while zero is accepted.
        if(event.timeoutMillis >= 0) {
            // Open SFTP sessions alone do not start the countdown; at least one terminal or
            // forwarding session must be open.
            boolean noTerminalOrPortForwardingSessions = connections.size() == 0 && portForwardingSessions.size() == 0;
            if(noTerminalOrPortForwardingSessions) {
                return;
            }

            // A second start event leaves a running countdown untouched, so the first deadline
            // holds.
            if(backgroundTimer == null) {
                // The timeout is logged in whole seconds; for example, 300000 ms is logged as 300.
                AppLogger.debug(TAG, "StartBackgroundTimer with timeout = " + Integer.toString(((int) (event.timeoutMillis / 1000))));
                // The tick interval equals the whole timeout, so only the finish callback does any
                // work.
                backgroundTimer = new CountDownTimer(event.timeoutMillis, event.timeoutMillis) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Closes every kind of session, including SFTP sessions, once the timeout
                        // has passed.
                        closeAll();
                    }
                }.start();
            }
        }
    }

    /**
     * Stops background timer.
     * When timer is stopped all opened connections remain open until user explicitly close it.
     */
    @Subscribe
    public void stopBackgroundTimer(StopBackgroundTimerEvent event) {
        AppLogger.debug(TAG, "stopBackgroundTimer");
        // Cancelling and setting the field to null allows the next start event to create a fresh
        // timer.
        if(backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

}
