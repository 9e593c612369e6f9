/*
 * Creates ConnectResult objects for the transfer screen and hands them to a TransferListener,
 * either for the local file system or for a remote host. Local connections build a session on a
 * LocalFileTransport; remote ones reuse a connected session from SessionManager or ask it to
 * connect and wait for its callback. Results that arrive later are posted to the Activity's UI
 * thread unless setAttached(false) has been called, in which case they are dropped.
 */
package com.server.auditor.ssh.client.transfer;

import android.app.Activity;

import com.valmenex.terminal.session2.FileSystemSession;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.session.Session2;
import com.valmenex.terminal.transport.local.LocalFileTransport;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.TerminalEventListener;
import com.server.auditor.ssh.client.util.LocalUriHolder;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.net.URI;

public class SessionConnector {

    public static final URI LOCAL_URI;
    public static final Connection NO_CONNECTION;
    static {
        // Built once per class load; NO_CONNECTION uses the local URI's host with the label
        // "Local" and a local shell at /system/bin/sh.
        LOCAL_URI = LocalUriHolder.getLocalUri();
        NO_CONNECTION = new Host(LOCAL_URI.getHost(), "Local",
                new LocalProperties("/system/bin/sh"));
    }
    private Activity activity;
    private TerminalSession sftpChannel;
    /**
     * Starts attached, so results are delivered until setAttached(false) is called.
     */
    private boolean attached = true;

    public SessionConnector(Activity activity) {
        AppLogger.info("SFTP Factory", "create new SFTP manager");
        this.activity = activity;
        // The field is checked after assignment; a null activity still ends construction with
        // NullPointerException.
        if (this.activity == null)
            throw new NullPointerException();
    }

    /**
     * A detached connector drops the results still arriving for a destroyed screen.
     */
    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    private void runOnUiThread(Runnable runnable) {
        // When detached the runnable is dropped rather than queued, so a later setAttached(true)
        // does not replay it.
        if (attached) {
            activity.runOnUiThread(runnable);
        }
    }

    public void closeSession(boolean isClosed){
        // Only a true argument has an effect: the shared SessionManager refreshes its sessions.
        if (isClosed){
            SessionManager.getInstance().refreshSessions();
        }
    }

    public void connect(final Connection connection, long sessionId, final TransferListener listener) {
        if (connection == null)
            throw new IllegalArgumentException("URI cannot be null");
        if (listener == null)
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");

        // An item value not matched by any case produces no callback at all.
        switch (connection.getItem()) {
            case local:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside the UI runnable, so a detached connector never creates the
                        // local session; no terminal channel is attached to it.
                        FileSystemSession session = createLocalSession();
                        final ConnectResult result = new ConnectResult(session, connection.getItemId(), connection);
                        listener.onEvent(result);
                    }
                });
                break;
            case both_ssh_telnet:
            case ssh:
            case telnet:
            case none:
                connectRemote(listener, connection, sessionId);
                break;
        }
    }

    private FileSystemSession createLocalSession(){
        LocalFileTransport fs = new LocalFileTransport();
        return new FileSystemSession(fs);
    }

    private void connectRemote(final TransferListener listener, final Connection connection, long sessionId) {
        // The item id is narrowed to int to look up a cached file session for this host.
        FileSystemSession session = SessionManager.getInstance().getSftpSession((int) connection.getItemId());
        try {
            sftpChannel = null;
            // Cleared first so a failing lookup leaves null rather than the channel from an
            // earlier connect; the error is only logged.
            sftpChannel = SessionManager.getInstance().getSession(sessionId);
        } catch (Exception e) {
            AppLogger.error("SFTP Factory", "Error in initRemoteSftpChannel = " + e.getMessage());
        }
        // Copied into a final local so the callback uses the channel found by this call even if a
        // later connect replaces the field.
        final TerminalSession channel = sftpChannel;
        if (session != null && session.isConnected()) {
            // An already connected session is delivered on the calling thread, not through
            // runOnUiThread, so this path ignores the attached flag.
            listener.onEvent(new ConnectResult(session, connection.getItemId(), connection, sftpChannel));
        } else {
            SessionManager.getInstance().connectSftpSession(connection, (int) connection.getItemId(),
                    new TerminalEventListener() {
                        @Override
                        public void onDataReceived(Session2 session) {
                            // The session the callback gives is cast to FileSystemSession, so
                            // connectSftpSession must report that type here.
                            final ConnectResult result = new ConnectResult((FileSystemSession) session, connection.getItemId(), connection, channel);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onEvent(result);
                                }
                            });
                        }

                        @Override
                        public void onStatusChanged(int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reports connection failure as a localized message; the
                                    // status code itself is not used.
                                    listener.onPathChosen(activity.getString(R.string.toast_wireless_connecint_failed));
                                }
                            });
                        }

                        @Override
                        public void onDataSent(Session2 session) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This callback is mapped to listener.onCancel, with no
                                    // session data passed on.
                                    listener.onCancel();
                                }
                            });
                        }
                    });
        }
    }

}
