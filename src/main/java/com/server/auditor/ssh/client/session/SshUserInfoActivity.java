/*
 * Shows the connection-flow dialog for one queued request at a time. handleIntent turns each
 * launch intent's action, message, flags, connection and ResultReceiver into a SessionState and
 * opens the matching ConnectionFlowDialog screen. User answers go back through the receiver as
 * integer codes. finishSession ends the activity with 9 when the flow is aborted or 7 when it
 * completes. While registered on the event bus it appends log lines to the dialog.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.events.SessionName;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.analytics.events.ConnectionFlowEvents;

import org.greenrobot.eventbus.Subscribe;

public class SshUserInfoActivity extends Activity {

    /**
     * Set when the activity is created and read for the success-dismiss delay.
     */
    private long startTime;
    /**
     * Replaced by each handled intent; dialog callbacks read it when the user answers, so they use
     * whatever request is current then.
     */
    private SessionState request;
    private ConnectionFlowDialog dialogController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initController();
        handleIntent(getIntent());
        EventBusHolder.getEventBus().register(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A bring-to-front intent leaves the current dialog showing; only the first intent
        // finishes the activity for that action.
        if (!"action_simply_bring_to_front".equals(intent.getAction())) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Disables the transition animation on every start.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConnectionFlowEvents.trackOrientationChange(newConfig, dialogController.getCurrentRequest());
    }

    private void initController() {
        dialogController = new ConnectionFlowDialog(this, getLayoutInflater());
    }

    private void handleIntent(Intent intent) {
        // A missing intent or extras is logged to Crashlytics, and the activity stays open with
        // its previous request.
        if (intent == null) {
            Crashlytics.logException(new NullPointerException("Intent can't be null."));
            return;
        }
        if ("action_simply_bring_to_front".equals(intent.getAction())) {
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Crashlytics.logException(new NullPointerException("Bundle can't be null. Action = " + getIntent().getAction()));
            return;
        }
        // Holds the parcelled Connection itself, as UserInfoQueue puts it.
        Connection connection = extras.getParcelable("extra_host_id");
        request = new SessionState(connection, intent.getAction(), intent.getStringExtra("message"),
                intent.getBooleanExtra("isTerminalSession", false),
                intent.getBooleanExtra("isShowLogs", false),
                (ResultReceiver) intent.getParcelableExtra("handler"));
        // The controller gets the new state before any dialog is shown.
        dialogController.setState(request);
        if ("show_connection_logs".equals(request.action)) {
            showProgressDialog();
        } else if ("action_success".equals(request.action)) {
            // The connected state stays for 1000 ms, then finishSession(false) sends 7, which
            // dequeues and calls the finish listener.
            dialogController.showConnected();
            ConnectionFlowEvents.trackDismissDelay(System.currentTimeMillis() - startTime);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishSession(false);
                }
            }, 1000);
        } else  {
            // Delays the prompt by 2000 ms while the log is visible; otherwise it runs on the next
            // message loop pass.
            int delay = dialogController.isLogShown() ? 2000 : 0;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        // If the activity is closing when the delay expires, 9 aborts the session
                        // and frees the queue for the next request.
                        request.resultReceiver.send(9, null);
                    } else {
                        if ("action_prompt_connection_type".equals(request.action)) {
                            showConnectionTypeDialog();
                        } else if ("action_prompt_username".equals(request.action)) {
                            showUsernameDialog();
                        } else if ("action_prompt_password".equals(request.action)) {
                            showPasswordDialog();
                        } else if ("action_prompt_passphrase".equals(request.action)) {
                            showPassphraseDialog();
                        } else if ("action_prompt_keyboard_interactive".equals(request.action)) {
                            showKeyboardInteractiveDialog();
                        } else if ("action_prompt_yes_no".equals(request.action)) {
                            showFingerprintDialog();
                        } else if ("action_failed".equals(request.action)) {
                            // An unrecognised action shows nothing.
                            handleFailure();
                        }
                    }
                }
            }, delay);
        }
    }

    private void showConnectionTypeDialog() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogController.lockDialog();
                // An unknown view id keeps the ssh default.
                ConnectionType type = ConnectionType.ssh;
                switch (v.getId()) {
                    case R.id.ssh_layout:
                        type = ConnectionType.ssh;
                        break;
                    case R.id.telnet_layout:
                        type = ConnectionType.telnet;
                        break;
                }
                Bundle b = new Bundle();
                b.putString("connection_type", type.name());
                request.resultReceiver.send(10, b);
                // After sending 10, a progress dialog stays up while the session continues.
                showProgressDialog();
            }
        };
        dialogController.requestConnectionType(listener);
    }

    private void showUsernameDialog() {
        DialogCallback<Parcelable> listener = new DialogCallback<Parcelable>() {
            @Override
            public void onResult(@Nullable Parcelable value) {
                Bundle b = new Bundle();
                b.putParcelable("identity", value);
                // The identity may be null; it is still sent under code 5.
                request.resultReceiver.send(5, b);
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("Request Username Dialog");
                // Cancelling here sends only 9 through finishSession, with no code 2.
                finishSession(true);
            }
        };
        dialogController.requestUsername(listener);
    }

    private void showPasswordDialog() {
        DialogCallback<String> listener = new DialogCallback<String>() {
            @Override
            public void onResult(@Nullable String value) {
                Bundle b = new Bundle();
                b.putString("password", value);
                request.resultReceiver.send(3, b);
                // The answer goes first, so the password is set before code 1 calls onConnect;
                // both run in order on the main looper.
                request.resultReceiver.send(1, null);
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("Request Password Dialog");
                // Code 2 clears the answers and disconnects, then finishSession(true) sends 9,
                // which aborts and dequeues.
                request.resultReceiver.send(2, null);
                finishSession(true);
            }
        };
        dialogController.requestPassword(listener);
    }

    private void showPassphraseDialog() {
        DialogCallback<String> listener = new DialogCallback<String>() {
            @Override
            public void onResult(@Nullable String value) {
                Bundle b = new Bundle();
                b.putString("passphrase", value);
                request.resultReceiver.send(4, b);
                request.resultReceiver.send(1, null);
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("Request Passphrase Dialog");
                request.resultReceiver.send(2, null);
                finishSession(true);
            }
        };
        dialogController.requestPassphrase(listener);
    }

    private void showKeyboardInteractiveDialog() {
        DialogCallback<String> listener = new DialogCallback<String>() {
            @Override
            public void onResult(@Nullable String value) {
                Bundle b = new Bundle();
                b.putString("password", value);
                request.resultReceiver.send(8, b);
                request.resultReceiver.send(1, null);
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                request.resultReceiver.send(2, null);
                finishSession(true);
            }
        };
        dialogController.requestKeyboardInteractive(listener);
    }

    private void showFingerprintDialog() {
        DialogCallback<Void> listener = new DialogCallback<Void>() {
            @Override
            public void onResult(@Nullable Void value) {
                // Accepting sends only code 1, with no answer bundle.
                request.resultReceiver.send(1, null);
                showProgressDialog();
            }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("Request Fingerprint Dialog");
                request.resultReceiver.send(2, null);
                finishSession(true);
            }
        };
        dialogController.requestFingerprint(listener);
    }

    /**
     * The positive result ends the flow with code 7. Cancelling sends 6, which calls onRetry, and
     * keeps the activity open behind a progress dialog.
     */
    private void showRetryDialog() {
        DialogCallback<Void> listener = new DialogCallback<Void>() {
            @Override
            public void onResult(@Nullable Void value) {
                finishSession(false);
            }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("Retry Dialog");
                request.resultReceiver.send(6, null);
                showProgressDialog();
            }
        };
        dialogController.showConnectionFailed(listener);
    }

    private void showProgressDialog() {
        DialogCallback<Void> listener = new DialogCallback<Void>() {
            @Override
            public void onResult(@Nullable Void value) { }

            @Override
            public void onCancel() {
                ConnectionFlowEvents.trackDialogCancel("While Progress");
                finishSession(true);
            }
        };
        // With logs enabled, the connecting dialog shows the log; otherwise the blackout variant
        // is used.
        if (request.showLogs) {
            dialogController.showConnecting(listener);
        }
        else {
            dialogController.showConnectingWithBlackout(listener);
        }
    }

    private void handleFailure() {
        // A failure with a message offers a retry; a null or empty message just closes with code
        // 7.
        if (request.message != null && !request.message.isEmpty()) {
            showRetryDialog();
        } else {
            finishSession(false);
        }
    }

    private void finishSession(boolean reportDisconnect) {
        // The dialog is reported and dismissed before the activity finishes; the code is sent
        // last. Both 9 and 7 dequeue, so the next waiting request launches.
        dialogController.reportCancel(reportDisconnect, request.terminalSession);
        dialogController.dismiss();
        finish();
        overridePendingTransition(0, 0);
        if (reportDisconnect) {
            request.resultReceiver.send(9, null);
        } else {
            request.resultReceiver.send(7, null);
        }
    }

    @Subscribe
    public void onUpdateConnectionLogs(SessionName sessionName) {
        // Receives log lines only between registration in onCreate and unregistration in
        // onDestroy.
        dialogController.appendLog(sessionName.sessionName);
    }

    /**
     * onResult's value may be null; onCancel is called when the user dismisses the dialog.
     */
    public interface DialogCallback<T> {
        void onResult(@Nullable T result);
        void onCancel();
    }
}
