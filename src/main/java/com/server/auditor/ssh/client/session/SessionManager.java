/*
 * Process-wide front end to SessionStorageService that forwards terminal, SFTP and port-forwarding
 * calls to the bound service. bindService2 starts the service and binds to it; until
 * onServiceConnected stores the service, the forwarding methods do nothing or return null or an
 * empty list. Work posted with postIntent is queued and run either at once, if the service is
 * already bound, or when the connection arrives. The class also keeps a text log of its own
 * lifecycle calls, which getLog returns.
 */
package com.server.auditor.ssh.client.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.util.LogFormatter;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionManager implements ServiceConnection {
    /**
     * Created on the first getInstance call, with no locking.
     */
    private static SessionManager instance = null;
    /**
     * Unbounded, so a put never blocks the caller; the queue is drained once the service is
     * connected.
     */
    private BlockingQueue<SshNavigationDrawerActivity.IntentHandler> pendingActions = new LinkedBlockingQueue<>();
    /**
     * Set only in onServiceConnected and cleared only by bindService2; each forwarding method
     * checks it and does nothing or returns null or an empty value while it is null.
     */
    private SessionStorageService sessionStorageService;
    /**
     * In-memory record of this class's calls, appended to for the life of the object and returned
     * as is by getLog.
     */
    private StringBuilder log = new StringBuilder();

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SessionManager() {
    }

    /**
     * Clears the service reference first, so handlers posted from here on stay queued until the
     * new binding connects. startService keeps the service running apart from the binding, and
     * bind flag 0 binds without creating it, which works here because startService has already
     * been called.
     */
    public void bindService2(Context context) {
        AppLogger.info("SessionManager", "bindService()");
        LogFormatter.appendLogLine(this.log, "SessionManager", "bindService");
        sessionStorageService = null;
        Intent intent = new Intent(context, SessionStorageService.class);
        context.startService(intent);
        context.bindService(new Intent(context, SessionStorageService.class), this, 0);
    }

    /**
     * The handler runs on the calling thread right away if the service is bound, otherwise later
     * inside onServiceConnected.
     */
    public void postIntent(SshNavigationDrawerActivity.IntentHandler handler) {
        if (pendingActions == null) {
            pendingActions = new LinkedBlockingQueue<>();
        }
        try {
            // The queue is unbounded, so this does not block. If the thread is interrupted, the
            // handler is printed and lost.
            pendingActions.put(handler);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The check and the drain hold the same monitor as onServiceConnected, so a handler queued
        // just before the connection arrives is run by one of the two methods.
        synchronized (this) {
            if (sessionStorageService != null) {
                processPendingActions();
            }
        }
    }

    /**
     * Drops the actions still queued for the service; they hold the activity that is being
     * destroyed.
     */
    public void release() {
        pendingActions.clear();
    }

    public void unbindService2(Context context) {
        AppLogger.info("SessionManager", "unbindService()");
        LogFormatter.appendLogLine(this.log, "SessionManager", "unbindService");
        context.unbindService(this);
    }


    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        AppLogger.info("SessionManager", "onServiceConnected()");
        LogFormatter.appendLogLine(this.log, "SessionManager", "onServiceConnected");
        // The cast holds only for a binder from SessionStorageService running in this process.
        sessionStorageService = ((SessionStorageService.LocalBinder) service).getService();
        // Runs every handler queued while unbound, in the order they were posted, while this
        // monitor is held.
        processPendingActions();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogFormatter.appendLogLine(this.log, "SessionManager", "onServiceDisconnected");
        AppLogger.warn("SessionManager", "onServiceDisconnected()");
    }


    /**
     * Same as startConnection with both fastConnect and withoutPrompt false.
     */
    public void connectTerminalSession(Connection connection, SshTerminalSession sessionManager,
                                       int sessionId, TerminalEventListener terminalEventListener) {
        LogFormatter.appendLogLine(this.log, "SessionManager", "connectTerminalSession");
        startConnection(connection, sessionManager, sessionId, terminalEventListener, false, false);
    }

    public void startConnection(Connection connection, SshTerminalSession sessionManager,
                                                    int sessionId, TerminalEventListener terminalEventListener,
                                                    boolean fastConnect, boolean withoutPrompt) {
        // While unbound, the request is dropped and nothing is passed to the service.
        if (sessionStorageService != null) {
            sessionStorageService.startConnection(connection, sessionManager,
                    sessionId, terminalEventListener, fastConnect, withoutPrompt);
        }
    }

    /**
     * Closes a terminal by its id; the overload below closes by connection.
     */
    public void closeSession(long id, boolean fastClose) {
        LogFormatter.appendLogLine(this.log, "SessionManager", "closeTerminalSession");
        if (sessionStorageService != null) {
            sessionStorageService.closeTerminal(id, fastClose);
        }
    }

    public void closeSession(Connection connection) {
        LogFormatter.appendLogLine(this.log, "SessionManager", "closeTerminalSession");
        if (sessionStorageService != null) {
            sessionStorageService.closeConnection(connection);
        }
    }

    public void closeAllTerminalSessions() {
        LogFormatter.appendLogLine(this.log, "SessionManager", "closeAllTerminalSessions");
        if (sessionStorageService != null) {
            sessionStorageService.closeAllConnections();
        }
    }

    /**
     * Get the actual session by ID.
     */
    public TerminalSession getSession(long id) {
        // When unbound, an error is logged and null is returned.
        if (sessionStorageService == null) {
            Log.e("SessionManager", "getTerminalSession() and mSessionStorageService = null");
        }
        return ((sessionStorageService != null) ? sessionStorageService.getTerminalSession(id) : null);
    }

    public boolean isServiceUnbound() {
        return sessionStorageService == null;
    }

    public String describeStorageService() {
        return sessionStorageService != null ? sessionStorageService.toString() : "SessionStorageService is null";
    }

    /**
     * When unbound, a new empty list is returned and the log records that.
     */
    public List<Integer> getSessionIds() {
        if (sessionStorageService == null) {
            LogFormatter.appendLogLine(this.log, "SessionManager", "getTerminalSessionIDs returns new ArrayList()");
            return new ArrayList<>();
        } else {
            return sessionStorageService.getConnectionIds();
        }
    }

    /**
     * Synchronized, unlike most forwarding methods; returns a new empty CopyOnWriteArrayList while
     * unbound.
     */
    public synchronized List<UsedHost> getUsedHosts() {
        if (sessionStorageService == null) {
            Log.e("SessionManager", "getActiveTerminalConnection() and mSessionStorageService  = null");
            return new CopyOnWriteArrayList<>();
        } else {
            return sessionStorageService.getUsedHosts();
        }
    }

    public void connectSftpSession(Connection connection, int sessionId, TerminalEventListener terminalEventListener) {
        LogFormatter.appendLogLine(this.log, "SessionManager", "connectSftpSession");
        if (sessionStorageService != null) {
            sessionStorageService.startSftpSession(connection, sessionId, terminalEventListener);
        }
    }

    public void closeSftpSession(long id, boolean fastDisconnect) {
        if (sessionStorageService != null) {
            sessionStorageService.closeSftpSession(id, fastDisconnect);
        }
    }

    /**
     * Only closes all SFTP sessions; terminal and port-forwarding sessions are left open.
     */
    public void refreshSessions() {
        if (sessionStorageService != null) {
            sessionStorageService.closeAllSftpSessions();
        }
    }

    public FileSystemSession getSftpSession(int id) {
        return sessionStorageService != null ? sessionStorageService.getSftpSession(id) : null;
    }

    public void startPortForwarding(Connection connection, IPFRule rule, long sessionId) {
        if (sessionStorageService != null) {
            sessionStorageService.startPortForwarding(connection, rule, sessionId);
        }
    }

    public void stopRule(long id) {
        if (sessionStorageService != null) {
            sessionStorageService.closePortForwarding(id);
        }
    }

    /**
     * Ids of the running port-forwarding sessions, or a new empty list while unbound.
     */
    public List<Integer> getRunningRuleIds() {
        return sessionStorageService == null ? new ArrayList<Integer>() : sessionStorageService.getPortForwardingIds();
    }

    /**
     * Returns the port-forwarding session with this id, not a terminal session.
     */
    public BackgroundSession getTerminalHandle(long id) {
        return sessionStorageService != null ? sessionStorageService.getPortForwardingSession(id) : null;
    }

    /**
     * Ids of the open SFTP sessions, or a new empty list while unbound.
     */
    public List<Integer> getSessions() {
        return sessionStorageService == null ? new ArrayList<Integer>() : sessionStorageService.getSftpIds();
    }

    /**
     * Asks the service to close all of its sessions, while closeAllTerminalSessions asks it to
     * close its connections.
     */
    public void closeAllSessions() {
        LogFormatter.appendLogLine(this.log, "SessionManager", "closeAllSessions");
        if (sessionStorageService != null) {
            sessionStorageService.closeAll();
        }
    }

    /**
     * Asks the service to refresh its notification; disableNotifications below hides it.
     */
    public void enableNotifications() {
        if (sessionStorageService != null) {
            sessionStorageService.refreshNotification();
        }
    }

    public void disableNotifications() {
        if (sessionStorageService != null) {
            sessionStorageService.hideNotification();
        }
    }

    /**
     * Both callers hold this monitor, so handlers run on the caller's thread in posting order
     * until the queue is empty.
     */
    private void processPendingActions() {
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().handleIntent();
        }
    }

    /**
     * Returns the service's log text. Unlike the other methods it has no null check, so call it
     * only after onServiceConnected.
     */
    public CharSequence getSessionTitle() {
        return sessionStorageService.getLog();
    }

    /**
     * Returns the live builder rather than a copy, so lines appended later also appear in the
     * returned value.
     */
    public CharSequence getLog() {
        return log;
    }

}
