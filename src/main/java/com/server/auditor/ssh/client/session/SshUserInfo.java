/*
 * Bridges an SSH session's prompts to the UI. Each prompt or status becomes a request tagged with
 * an action string, and UserInfoQueue turns it into a launch of SshUserInfoActivity carrying this
 * object's InfoReceiver. The activity answers through that receiver with integer codes. These set
 * the password, passphrase or keyboard response on this PromptState, notify the stored
 * SessionCallback, or call the PromptListener and OnFinishListener. Prompt methods store the
 * session callback before enqueuing, so codes 1 and 2 reach the callback of the latest prompt.
 */
package com.server.auditor.ssh.client.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.transport.ssh.callback.SessionCallback;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public class SshUserInfo extends PromptState {

    private final Context context;
    private Connection connection;
    private InfoReceiver infoReceiver;
    private UserInfoQueue sessionQueue;
    /**
     * Serves as this session's key in UserInfoQueue: requests that share the queue head's start
     * time launch at once, and others wait.
     */
    private long startTime;
    private OnFinishListener callback;
    private boolean terminalSession;
    private boolean showLogs;

    public SshUserInfo(Context context,
                       Connection connection,
                       UserInfoQueue sessionQueue,
                       PromptListener listener,
                       long startTime) {
        // Defaults to a non-terminal session with logs hidden.
        this(context, connection, sessionQueue, listener, startTime, false, false);
    }

    public SshUserInfo(Context context,
                       Connection connection,
                       UserInfoQueue sessionQueue,
                       PromptListener listener,
                       long startTime,
                       boolean terminalSession,
                       boolean showLogs) {
        this.context = context;
        this.connection = connection;
        this.startTime = startTime;
        // The receiver gets this object as its PromptState, so the answers it receives are written
        // back here.
        this.infoReceiver = new InfoReceiver(this, listener);
        this.sessionQueue = sessionQueue;
        this.terminalSession = terminalSession;
        this.showLogs = showLogs;
    }

    /**
     * Set in both places, because code 7 reaches the receiver's copy while notifySuccess uses this
     * one.
     */
    public void setListener(OnFinishListener callback) {
        this.callback = callback;
        this.infoReceiver.setCallback(callback);
    }

    public Context getContext() {
        return context;
    }

    public Connection getConnection() {
        return connection;
    }

    public InfoReceiver getInfoReceiver() {
        return infoReceiver;
    }

    public long getStartTime() {
        return startTime;
    }

    public void showConnectionLogs() {
        enqueueAction("show_connection_logs", null);
    }

    public void promptConnectionType() {
        enqueueAction("action_prompt_connection_type", null);
    }

    public void promptUsername() {
        String alias = connection.getTitle();
        // A null or empty title falls back to the connection's address.
        enqueueAction("action_prompt_username", TextUtils.isEmpty(alias) ? connection.getAddress() : alias);
    }

    @Override
    public void showPasswordPrompt(String prompt, SessionCallback callback) {
        // Clears the answered flag and stores the callback before the activity can launch and
        // answer.
        setAnswered(false);
        infoReceiver.setSessionCallback(callback);
        enqueueAction("action_prompt_password", prompt);
    }

    @Override
    public void showPassphrasePrompt(String prompt, SessionCallback callback) {
        setAnswered(false);
        infoReceiver.setSessionCallback(callback);
        enqueueAction("action_prompt_passphrase", prompt);
    }

    @Override
    protected void showKeyboardPrompt(String prompt, SessionCallback callback) {
        setAnswered(false);
        infoReceiver.setSessionCallback(callback);
        enqueueAction("action_prompt_keyboard_interactive", prompt);
    }

    @Override
    public void showYesNoPrompt(String prompt, SessionCallback callback) {
        setAnswered(false);
        infoReceiver.setSessionCallback(callback);
        enqueueAction("action_prompt_yes_no", prompt);
    }

    @Override
    public void showMessage(String message) {
        // Shown directly rather than queued, so it needs no dialog.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void notifySuccess() {
        // enqueue refuses a success when this session has no request queued, i.e. no dialog is
        // open; the finish listener is then called directly.
        if (!enqueueAction("action_success", "") && callback != null) {
            callback.onFinished();
        }
    }

    public void reportFailure(@Nullable String message) {
        // Skipped once codes 2 or 9 have disabled this session.
        if (!isDisabled()) {
            enqueueAction("action_failed", message);
        }
    }

    public void dequeueRequest() {
        // Drops the queue head and launches the next waiting request, if any.
        sessionQueue.completeCurrent();
    }

    private boolean enqueueAction(String action, String message) {
        UserInfoQueue.QueuedRequest request =
                new UserInfoQueue.QueuedRequest(action, message, terminalSession, showLogs, this);
        return sessionQueue.enqueue(request);
    }

    /**
     * A ResultReceiver bound to a main-looper Handler, so onReceiveResult runs on the main thread
     * whichever thread sends the code.
     */
    @SuppressLint("ParcelCreator")
    final class InfoReceiver extends ResultReceiver {

        private OnFinishListener callback;
        /**
         * Set only by the prompt methods; codes 1 and 2 need a prompt to have stored it first.
         */
        private SessionCallback sshInfo;
        private PromptState sshSession;
        private PromptListener listener;

        public InfoReceiver(PromptState sshSession, PromptListener listener) {
            super(new Handler(Looper.getMainLooper()));
            this.sshSession = sshSession;
            this.listener = listener;
        }

        public void setCallback(OnFinishListener callback) {
            this.callback = callback;
        }

        public void setSessionCallback(SessionCallback sshInfo) {
            this.sshInfo = sshInfo;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Codes: 3, 4 and 8 carry answers, 1 proceeds, 2 cancels the prompt, 9 aborts, 6
            // retries, 5 picks an identity, 10 picks a connection type, 7 finishes. Any other code
            // is ignored.
            switch (resultCode) {
                case 8:
                    sshSession.setKeyboardResponse(resultData.getString("password"));
                    break;
                case 4:
                    sshSession.setPassphrase(resultData.getString("passphrase"));
                    break;
                case 3:
                    sshSession.setPassword(resultData.getString("password"));
                    break;
                case 1:
                    sshInfo.onConnect();
                    break;
                case 2:
                    // Clears every answer and disables the session, so a later reportFailure does
                    // nothing. It does not dequeue; the activity follows it with code 9, which
                    // does.
                    sshSession.setKeyboardResponse(null);
                    sshSession.setPassphrase(null);
                    sshSession.setPassword(null);
                    sshSession.setDisabled(true);
                    sshInfo.onDisconnect();
                    break;
                case 9:
                    // Abort also dequeues, so another session's waiting request can launch.
                    sshSession.setDisabled(true);
                    sshSession.setKeyboardResponse(null);
                    sshSession.setPassphrase(null);
                    sshSession.setPassword(null);
                    listener.onAbort();
                    dequeueRequest();
                    break;
                case 6:
                    listener.onRetry();
                    break;
                case 5:
                    Identity identity = resultData.getParcelable("identity");
                    listener.onIdentitySelected(identity);
                    break;
                case 10:
                    String connectionType = resultData.getString("connection_type");
                    // Any value other than "telnet", including null, selects ssh.
                    ConnectionType type = ConnectionType.ssh;
                    if (ConnectionType.telnet.name().equals(connectionType))
                        type = ConnectionType.telnet;
                    listener.onConnectionTypeSelected(type);
                    break;
                case 7:
                    // Dequeues before the finish callback, so the next request is already
                    // launching when the listener runs.
                    dequeueRequest();
                    if (callback != null)
                        callback.onFinished();
                    break;
            }
        }
    }

    /**
     * Called on the main thread by InfoReceiver: identity for code 5, connection type for 10,
     * abort for 9, retry for 6.
     */
    public interface PromptListener {

        void onIdentitySelected(Identity identity);

        void onConnectionTypeSelected(ConnectionType connectionType);

        void onAbort();

        void onRetry();

    }

    /**
     * Runs on code 7, or from notifySuccess when no success request could be queued.
     */
    public interface OnFinishListener {
        void onFinished();
    }

}
