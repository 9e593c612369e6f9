package com.server.auditor.ssh.client.session;

import android.os.ResultReceiver;

import com.server.auditor.ssh.client.models.connections.Connection;

/**
 * One prompt request shown by SshUserInfoActivity: the action and message from the queued
 * intent, and the receiver the answer codes go back to.
 */
public class SessionState {

    public final Connection connection;
    public final String action;
    public final String message;
    public final boolean terminalSession;
    public final boolean showLogs;
    public final ResultReceiver resultReceiver;
    // The log page is shown only for requests that asked for logs.
    public final boolean logEnabled;
    // A terminal session gets the keyboard back once the dialog closes.
    public final boolean showKeyboard;

    public SessionState(Connection connection, String action, String message, boolean terminalSession,
                        boolean showLogs, ResultReceiver resultReceiver) {
        this.connection = connection;
        this.action = action;
        this.message = message;
        this.terminalSession = terminalSession;
        this.showLogs = showLogs;
        this.resultReceiver = resultReceiver;
        this.logEnabled = showLogs;
        this.showKeyboard = terminalSession;
    }
}
