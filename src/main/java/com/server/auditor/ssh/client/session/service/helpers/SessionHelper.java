/*
 * An abstract base for the session helpers. It holds the service, default preferences, the prompt
 * queue and notifier shared with the other helpers, and the service's own session array. That
 * array is stored by reference, so what a subclass changes is what the service counts. Subclasses
 * use it to apply a chosen identity to a copied connection, to check a connection before
 * connecting, to announce changes both on the event bus and by broadcast, and to switch a
 * connection between SSH and Telnet properties.
 */
package com.server.auditor.ssh.client.session.service.helpers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.history.HistoryUpdateEvent;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.session.SshUserInfo;
import com.server.auditor.ssh.client.session.UserInfoQueue;
import com.server.auditor.ssh.client.session.events.ConnectionsChangedEvent;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.session.service.notification.SessionNotifier;
import com.server.auditor.ssh.client.util.EventBusHolder;

public abstract class SessionHelper<T> {
    protected SessionStorageService service;
    protected SharedPreferences preferences;
    /**
     * This is the service's own array, not a copy, so puts and removes here change the service's
     * session counts.
     */
    protected SparseArray<T> sessions;
    protected UserInfoQueue sessionsState;
    protected SessionNotifier notificationBuilder;

    public SessionHelper(SessionStorageService service, UserInfoQueue sessionsState, SessionNotifier notificationBuilder, SparseArray<T> sessions) {
        this.service = service;
        this.sessions = sessions;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.service);
        this.sessionsState = sessionsState;
        this.notificationBuilder = notificationBuilder;
    }

    @NonNull
    protected Connection applyIdentity(Identity identity, Connection connection) {
        // All edits below go to a copy returned by getCopy, and the given connection is left as it
        // is.
        Connection newConnection = connection.getCopy();

        // A full identity replaces the whole identity; otherwise only the username is copied, and
        // an empty identity is created first if there is none.
        if(identity.isFullIdentity()) {
            newConnection.getRemoteSshProperties().setIdentity(identity);
        } else {
            if(newConnection.getRemoteSshProperties().getIdentity() == null) {
                newConnection.getRemoteSshProperties().setIdentity(new Identity());
            }
            newConnection.getRemoteSshProperties().getIdentity().setUsername(identity.getUsername());
        }

        return newConnection;
    }

    /**
     * Validates connection instance.
     * Validation will stop at the first error
     */
    protected final boolean validateConnection(Connection connection, SshUserInfo userInfo) {
        // Checks run in order and stop at the first problem: a null URI reports a failure, and a
        // null or empty username raises a prompt instead. Either case returns false.
        if (connection.getUri() == null) {
            userInfo.reportFailure(service.getString(R.string.invalid_uri_format));
        }
        else if (TextUtils.isEmpty(connection.getSshProperties().getIdentityUsername())) {
            userInfo.promptUsername();
        }

        else {
            return true;
        }
        return false;
    }

    /**
     * Sends change notification event to subscribers
     */
    public synchronized void notifyChanged() {
        // The bus events are posted later on the main thread, while the broadcast below is sent at
        // once from the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBusHolder.getEventBus().post(new ConnectionsChangedEvent());
                EventBusHolder.getEventBus().post(new HistoryUpdateEvent());
            }
        }); // Send event on main thread
        // Notify other app parts
        Intent intent = new Intent("action_send_connections");
        service.sendBroadcast(intent);
    }

    protected void setConnectionType(Connection connection, ConnectionType connectionType){
        connection.setItem(connectionType);
        // Choosing one type clears the other type's properties by applying null, and creates
        // default properties only if none exist. Any other type changes only the item.
        switch (connectionType){
            case ssh:
                connection.applyProperties(ConnectionType.telnet, null);
                if (connection.getSshProperties() == null) connection.applyProperties(ConnectionType.ssh, new SshProperties());
                break;
            case telnet:
                connection.applyProperties(ConnectionType.ssh, null);
                if (connection.getTelnetProperties() == null) connection.applyProperties(ConnectionType.telnet, new TelnetProperties());
                break;
        }
    }
}
