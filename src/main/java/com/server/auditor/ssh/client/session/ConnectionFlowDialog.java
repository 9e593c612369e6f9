/*
 * Drives a single non-cancelable AlertDialog through the stages of opening a connection: choosing
 * SSH or Telnet, asking for a username, password, key passphrase or keyboard-interactive answer,
 * confirming a host fingerprint, and then showing a connecting log, a failure log or the connected
 * state. One inflated root view holds a ViewFlipper whose children are the per-stage layouts. Each
 * request or show method sets the status text, flips to its layout, shows the dialog and rewires
 * the two dialog buttons through setButtons. The stored SessionState supplies the connection,
 * message and flags, so setState must run before any method that reads it. Answers go back through
 * the DialogCallback or click listener the caller passes in, and log lines build up in one shared
 * string that the log page displays.
 */
package com.server.auditor.ssh.client.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.analytics.events.ConnectionFlowEvents;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class ConnectionFlowDialog {

    /**
     * Created once in the constructor and reused for every stage. AlertDialog creates its buttons
     * when it is first shown and getButton returns null before that, so each prompt calls
     * showAndFocus before setButtons.
     */
    private AlertDialog dialog;
    private Context context;
    /**
     * Screen name last sent to analytics; stays empty until the first request method runs.
     */
    private String currentRequest = "";
    private SessionState state;
    private TextView stateText;
    private View rootView;
    private ViewFlipper flipper;
    private ProgressBar progressBar;
    /**
     * Grows with every appendLog call and is never cleared here, so later log views show all
     * earlier lines as well.
     */
    private String logText = "";
    /**
     * The last edit text prepared by setupUsernameField or setupPasswordField; it stays null until
     * a text prompt has been built, and reportCancel passes it on.
     */
    private View currentInput;

    public ConnectionFlowDialog(Context context, LayoutInflater inflater) {
        this.context = context;

        // Inflated without a parent because the dialog supplies the container through setView in
        // createDialog.
        rootView = inflater.inflate(R.layout.connection_flow_dialog, null);
        ConnectionFlowEvents.trackClickListeners(rootView);
        createDialog();

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Before Lollipop the progress drawables are tinted with a SRC_IN color filter, which
        // keeps each drawable's alpha but replaces its colors with accent_dark.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(context, R.color.accent_dark), PorterDuff.Mode.SRC_IN);
        }


        flipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
        stateText = (TextView) rootView.findViewById(R.id.state);
    }

    private void showAndFocus(@Nullable EditText editText) {
        dialog.show();
        // ADJUST_RESIZE makes the soft keyboard shrink the dialog window rather than cover the
        // text field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }
        // Both buttons get the accent text color each time the dialog is shown, so stages that
        // change the button text keep the same color.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.accent));
        if (editText != null) {
            KeyboardUtils.showKeyboard(context);
            // The accessibility events are posted so that they fire after the pending layout pass.
            // requestFocus below runs right away, before the posted runnable.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    editText.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                }
            });
            editText.requestFocus();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void createDialog() {
        // The buttons get null listeners here; setButtons later attaches View.OnClickListener
        // objects directly to the button views. With those listeners a click does not dismiss the
        // dialog on its own, so a prompt can stay open and show a required-field error.
        dialog =
                new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.yes, null)
                        .setNegativeButton(R.string.no, null)
                        .create();

        dialog.setView(rootView);
        // Back and outside touches are ignored by default; only showConnectionTypeChoice turns
        // outside-touch cancel on.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setState(SessionState state) {
        this.state = state;
        // Each new state refreshes the header and removes any blackout left by
        // showConnectingWithBlackout.
        updateHostInfo();
        hideBlackout();
    }

    private void updateHostInfo() {
        // Only Host connections get an icon from ConnectionIcons; for other connection types the
        // icon already in the layout stays as it is.
        if (state.connection instanceof Host) {
            ImageView hostIcon = (ImageView) rootView.findViewById(R.id.host_icon);
            hostIcon.setImageResource(ConnectionIcons.getIcon(((Host) state.connection).getConnectionInfo()).getIconResId());
        }

        String address = state.connection.getAddress();
        // The saved title takes priority, and the address is used only when the title is empty.
        String title = !TextUtils.isEmpty(state.connection.getTitle()) ? state.connection.getTitle() : address;
        TextView aliasTextView = (TextView) rootView.findViewById(R.id.alias);
        aliasTextView.setText(title);
    }

    public boolean isLogShown() {
        View logLayout = rootView.findViewById(R.id.log_layout);
        // True only when logging is enabled and the flipper is currently on the log page; the page
        // alone is not enough.
        return state.logEnabled && flipper.getDisplayedChild() == flipper.indexOfChild(logLayout);
    }

    public void requestConnectionType(final View.OnClickListener buttonListener) {
        currentRequest = "Request Connection Type Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        showConnectionTypeChoice(buttonListener);
    }

    public void requestUsername(final SshUserInfoActivity.DialogCallback callback) {
        currentRequest = "Request Username Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        showUsernamePrompt(callback);
    }

    public String getCurrentRequest() {
        return currentRequest;
    }

    public void requestPassword(final SshUserInfoActivity.DialogCallback callback) {
        currentRequest = "Request Password Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        // The header is built first because showTextPrompt flips to the view it is given and then
        // prepares its edit text.
        View passwordLayout = buildPasswordPrompt();
        showTextPrompt(passwordLayout, callback);

    }

    public void requestPassphrase(final SshUserInfoActivity.DialogCallback callback) {
        currentRequest = "Request Passphrase Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        showPassphrasePrompt(callback);
    }

    public void requestKeyboardInteractive(final SshUserInfoActivity.DialogCallback callback) {
        currentRequest = "Request Keyboard-Interactive Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        // Reuses the password layout, but with the server's message from the state as the header
        // instead of the password label.
        View keyboardInteractiveLayout = buildKeyboardInteractivePrompt(state.message);
        showTextPrompt(keyboardInteractiveLayout, callback);
    }

    public void requestFingerprint(final SshUserInfoActivity.DialogCallback callback) {
        currentRequest = "Request Fingerprint Dialog";
        AnalyticsTracker.getInstance().sendScreen(currentRequest);
        showFingerprintPrompt(state.message, callback);

    }

    public void showConnectionFailed(final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.connection_failed));
        // The failure text in state.message replaces the shown log content, but the accumulated
        // logText field is left untouched.
        showLog(state.message);

        setButtons(
                R.string.ok,
                R.string.retry_dialog_button_text,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onResult(null);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel();
                    }
                }
        );
    }

    public void showConnecting(final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.connecting));
        // Shows everything gathered so far by appendLog and then leaves only the cancel button.
        showLog(logText);
        setButtons(null, R.string.cancel, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel();
                    }
                }
        );
    }

    public void appendLog(String newLine) {
        // Every line is prefixed with a newline, so the text always starts with one. For example,
        // starting from "" the calls appendLog("a") and appendLog("b") give "\na\nb".
        logText += "\n" + newLine;
        View logLayout = rootView.findViewById(R.id.log_layout);

        // The text view is only refreshed while the log page is visible; otherwise the line waits
        // in logText until showLog displays it.
        if (flipper.getDisplayedChild() == flipper.indexOfChild(logLayout)) {
            final ScrollView scrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
            TextView logTextView = (TextView) logLayout.findViewById(R.id.log_text_view);
            logTextView.setText(logText);
            // The scroll is posted so that it runs after the new text has been laid out; scrolling
            // right away would stop short of the new last line.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Does not call showAndFocus, so it changes a dialog that an earlier stage has already shown.
     * The blackout and indeterminate progress stay until hideBlackout runs from the next setState.
     */
    public void showConnectingWithBlackout(final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.connecting));
        View blackoutLayout = rootView.findViewById(R.id.blackout_layout);
        blackoutLayout.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        setButtons(
                null,
                R.string.cancel,
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel();
                    }
                }
        );

    }

    private void hideBlackout() {
        View blackoutLayout = rootView.findViewById(R.id.blackout_layout);
        blackoutLayout.setVisibility(View.GONE);
        progressBar.setIndeterminate(false);
    }

    public void showConnected() {
        // Does nothing if the dialog has already been dismissed or was never shown.
        if (dialog.isShowing()) {
            if (state.connection instanceof Host) {
                ImageView hostIcon = (ImageView) rootView.findViewById(R.id.host_icon);
                hostIcon.setImageResource(ConnectionIcons.getIcon(((Host) state.connection).getConnectionInfo()).getActiveIconResId());
            }

            stateText.setText(context.getString(R.string.connected));
            // Flips to the empty page so that no prompt or log remains once connected.
            flipper.setDisplayedChild(flipper.indexOfChild(rootView.findViewById(R.id.empty_layout)));
            // INVISIBLE rather than GONE keeps the button row's space, so the dialog keeps its
            // size.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
        }
    }

    public void lockDialog() {
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // replace any earlier cancel handler with a no-op
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {}
        });
    }

    private void showConnectionTypeChoice(final View.OnClickListener buttonListener) {
        // On this stage only, a touch outside the dialog cancels it, which runs the listener
        // below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Closes the keyboard and passes the state's showKeyboard flag on to
                    // KeyboardUtils.
                    reportCancel(true, state.showKeyboard);
                    ConnectionFlowDialog.this.dismiss();
                    ((Activity) context).finish();
                    ((Activity) context).overridePendingTransition(0, 0);
                    // Sends result code 9 with no bundle to the receiver held by the state, after
                    // the activity has been told to finish without an animation.
                    state.resultReceiver.send(9, null);
                }
            }
        );
        stateText.setText(context.getString(R.string.determining_connection_type));
        View connectionTypeLayout = rootView.findViewById(R.id.connection_type_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(connectionTypeLayout));

        LinearLayout sshPropertiesLayout = (LinearLayout) connectionTypeLayout.findViewById(R.id.ssh_layout);
        LinearLayout telnetPropertiesLayout = (LinearLayout) connectionTypeLayout.findViewById(R.id.telnet_layout);
        // Fills in the SSH and Telnet summaries before the two choice rows are wired to the
        // caller's listener.
        fillConnectionInfo(connectionTypeLayout);

        sshPropertiesLayout.setOnClickListener(buttonListener);
        telnetPropertiesLayout.setOnClickListener(buttonListener);
        // The dialog is shown first so that its buttons exist; setButtons then hides both, because
        // the choice is made by tapping the SSH or Telnet row.
        showAndFocus(null);
        setButtons(null, null, null, null);
    }

    private void fillConnectionInfo(View connectionTypeLayout) {
        TextView sshTextView = (TextView) connectionTypeLayout.findViewById(R.id.ssh_info_text_view);
        TextView telnetTextView = (TextView) connectionTypeLayout.findViewById(R.id.telnet_info_text_view);

        // The saved title is preferred and the address is the fallback, which matches the alias
        // header.
        String mainHostInfo = state.connection.getTitle();
        if (TextUtils.isEmpty(mainHostInfo)) {
            mainHostInfo = state.connection.getAddress();
        }

        String sshConnectionInfo = context.getString(R.string.ssh_);
        SshProperties sshProperties = state.connection.getSshProperties();

        if (sshProperties != null) {
            String sshUsername = sshProperties.getIdentityUsername();
            if (!TextUtils.isEmpty(sshUsername)) {
                sshConnectionInfo = sshConnectionInfo.concat(String.format("%s@", sshUsername));
            }

            int port = sshProperties.getRemotePort();
            sshConnectionInfo =
                    sshConnectionInfo
                            .concat(mainHostInfo)
                            .concat(" -p ")
                            .concat(String.valueOf(port));
        } else {
            sshConnectionInfo = sshConnectionInfo.concat(
                    String.format("%s -p 22", mainHostInfo));
        }

        String telnetConnectionInfo = context.getString(R.string.telnet_);
        TelnetProperties telnetProperties = state.connection.getTelnetProperties();

        // The username part " -l name " has spaces on both sides, so it sits between the telnet_
        // prefix and the host.
        if (telnetProperties != null && telnetProperties.getIdentity() != null
                && !TextUtils.isEmpty(telnetProperties.getIdentity().getUsername())) {
            telnetConnectionInfo =
                    telnetConnectionInfo.concat(
                            String.format(" -l %s ", telnetProperties.getIdentity().getUsername()));
        }

        telnetConnectionInfo = telnetConnectionInfo.concat(mainHostInfo);

        // A port is only appended when Telnet properties exist; a null or zero port shows as 23.
        // For example, with no username and a port of 0 the text is telnet_ followed by
        // "example.com 23". With no Telnet properties it is only the prefix and the host.
        if (telnetProperties != null) {
            Integer port = telnetProperties.getRemotePort();
            if (port == null || port == 0) {
                port = 23;
            }

            telnetConnectionInfo = telnetConnectionInfo.concat(String.format(" %s", port));
        }

        sshTextView.setText(sshConnectionInfo);
        telnetTextView.setText(telnetConnectionInfo);
    }

    private void showUsernamePrompt(final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.requesting_username));
        final View usernameLayout = rootView.findViewById(R.id.username_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(usernameLayout));
        fillUsernameHeader(usernameLayout);
        // The field is set up, and made currentInput, before showAndFocus gives it focus and opens
        // the keyboard.
        final EditText usernameEditText = setupUsernameField(usernameLayout);
        final ListView identityListView = setupIdentityList(usernameLayout);
        showAndFocus(usernameEditText);

        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked identity in the visible list takes priority. The typed name is used
                // only when the list is hidden, which happens as soon as typing starts, or when
                // nothing is checked.
                if (identityListView.getVisibility() == View.VISIBLE &&
                        identityListView.getCheckedItemCount() != 0) {
                    Identity identity = (Identity) identityListView
                            .getAdapter().getItem(identityListView.getCheckedItemPosition());
                    ConnectionFlowEvents.trackIdentitySelected();
                    callback.onResult(identity);
                } else {
                    String username = usernameEditText.getText().toString();
                    if (!TextUtils.isEmpty(username)) {
                        ConnectionFlowEvents.trackRedundantUsername(username);
                        Identity identity = new Identity(username, null, null, false);
                        // The name is saved only if the save row is visible and its box is
                        // checked; the analytics event is sent either way with that result.
                        boolean checked = isRememberChecked(usernameLayout);

                        if (checked) {
                            CredentialSaver.saveUsername(state.connection, username);
                        }

                        ConnectionFlowEvents.trackUsernameSaved(checked);
                        callback.onResult(identity);
                    } else {
                        // An empty name sets an error on the field, and the dialog stays open
                        // because this listener does not dismiss it.
                        usernameEditText.setError(context.getString(R.string.required_field));
                    }
                }
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        };

        setButtons(
                R.string.ok,
                R.string.cancel,
                positiveListener,
                negativeListener
        );
    }

    private EditText setupUsernameField(View usernameLayout) {
        final EditText usernameEditText = (EditText) usernameLayout.findViewById(R.id.authPromptEditText);
        usernameEditText.setOnEditorActionListener(editorActionListener);

        final ImageView resetTextView = (ImageView) usernameLayout.findViewById(R.id.edit_text_button);
        final ListView identityListView = (ListView) usernameLayout.findViewById(R.id.identity_list_view);
        final LinearLayout checkboxLayout = (LinearLayout) usernameLayout.findViewById(R.id.checkbox_layout);

        // The reset button starts hidden and appears only after typing begins. Tapping it puts the
        // layout back in list mode and clears the text.
        resetTextView.setVisibility(View.GONE);
        resetTextView.setImageResource(R.drawable.ic_cancel);
        resetTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkboxLayout.setVisibility(View.GONE);
                resetTextView.setVisibility(View.GONE);
                identityListView.setVisibility(View.VISIBLE);
                // Clearing the text calls onTextChanged with a count of 0, so the watcher below
                // does not switch back to typing mode.
                usernameEditText.setText("");
            }
        });
        usernameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change that inserts exactly one character switches to typing mode, hiding
                // the identity list and showing the reset button and save row. A paste of several
                // characters at once leaves the views as they were.
                if (count == 1) {
                    resetTextView.setVisibility(View.VISIBLE);
                    identityListView.setVisibility(View.GONE);
                    checkboxLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        currentInput = usernameEditText;
        return usernameEditText;
    }

    private ListView setupIdentityList(View usernameLayout) {
        final ListView identityListView = (ListView) usernameLayout.findViewById(R.id.identity_list_view);
        // A new adapter is created on each username prompt; the selected row is held by the
        // adapter and redrawn through notifyDataSetChanged.
        final IdentityAdapter adapter = new IdentityAdapter(context);
        identityListView.setAdapter(adapter);
        identityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                identityListView.requestFocus();
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });
        return identityListView;
    }

    private void fillUsernameHeader(View usernameLayout) {
        PromptLayoutBuilder promptLayoutBuilder = new PromptLayoutBuilder(usernameLayout);
        View layoutHeader = promptLayoutBuilder
                .withHostname(true)
                .withEditText(true)
                .withIdentityList(true)
                .build();

        TextView hostNameTextView = (TextView) layoutHeader.findViewById(R.id.hostname_text_view);
        TextView headerTextView = (TextView) layoutHeader.findViewById(R.id.edit_text_message);
        CheckBox checkBox = (CheckBox) layoutHeader.findViewById(R.id.checkbox);

        fillHostHeader(hostNameTextView);
        headerTextView.setText(context.getString(R.string.username));
        // The save-username box is shown only for a connection with a positive local id; with a
        // null or non-positive id it is hidden.
        if (state.connection.getLocalId() == null || state.connection.getLocalId() <= 0) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setHint(context.getString(R.string.save_username));
        }
    }

    /**
     * The rootView parameter is the prompt layout passed in and hides the dialog's root view field
     * inside this method.
     */
    private void showTextPrompt(
            final View rootView,
            final SshUserInfoActivity.DialogCallback callback) {
        flipper.setDisplayedChild(flipper.indexOfChild(rootView));
        final EditText editText = setupPasswordField(rootView);
        showAndFocus(editText);

        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String autoFillResult =
                        editText.getText().toString();
                if (!TextUtils.isEmpty(autoFillResult)) {
                    // The answer goes to the callback first; the save to CredentialSaver and the
                    // analytics event follow, and the save happens only when isRememberChecked is
                    // true.
                    callback.onResult(autoFillResult);

                    boolean checked = isRememberChecked(rootView);
                    if (checked) {
                        CredentialSaver.savePassword(state.connection, autoFillResult);
                    }

                    ConnectionFlowEvents.trackPasswordSaved(checked);
                } else {
                    editText.setError(context.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        };

        setButtons(
                R.string.ok,
                R.string.cancel,
                positiveListener,
                negativeListener
        );
    }

    private View buildKeyboardInteractivePrompt(String headerText) {
        stateText.setText(context.getString(R.string.keyboard_interactive_request));
        View passwordLayout = rootView.findViewById(R.id.password_layout);
        PromptLayoutBuilder promptLayoutBuilder = new PromptLayoutBuilder(passwordLayout);
        View passwordHeader = promptLayoutBuilder
                .withHostname(true)
                .withKeyboardInteractiveMessage(true)
                .withEditText(true)
                .build();
        // The generic field label is hidden, because the server's keyboard-interactive message
        // takes its place.
        passwordHeader.findViewById(R.id.edit_text_message).setVisibility(View.GONE);
        TextView keyboardInteractiveHeader =
                (TextView) passwordHeader.findViewById(R.id.keyboard_interactive_message);
        keyboardInteractiveHeader.setText(headerText);

        TextView textView = (TextView) passwordHeader.findViewById(R.id.hostname_text_view);
        fillHostHeader(textView);
        return passwordHeader;
    }

    private View buildPasswordPrompt() {
        stateText.setText(context.getString(R.string.requesting_password));
        View passwordLayout = rootView.findViewById(R.id.password_layout);
        PromptLayoutBuilder promptLayoutBuilder = new PromptLayoutBuilder(passwordLayout);
        View passwordHeader = promptLayoutBuilder
                .withHostname(true)
                .withEditText(true)
                .withSaveCheckbox(state.connection.getLocalId() != null && state.connection.getLocalId() > 0)
                .build();

        TextView hostNameTextView = (TextView) passwordHeader.findViewById(R.id.hostname_text_view);
        TextView headerTextView = (TextView) passwordHeader.findViewById(R.id.edit_text_message);
        CheckBox checkBox = (CheckBox) passwordHeader.findViewById(R.id.checkbox);

        fillHostHeader(hostNameTextView);
        headerTextView.setText(context.getString(R.string.prompt_password));
        checkBox.setHint(context.getString(R.string.save_password));
        return passwordHeader;
    }

    private void showPassphrasePrompt(final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.requesting_passphrase));

        final View passphraseLayout = rootView.findViewById(R.id.passphrase_layout);

        flipper.setDisplayedChild(flipper.indexOfChild(passphraseLayout));

        // Preparing the field resets its text and the visibility toggle before the header is
        // filled and the dialog is shown.
        final EditText passwordEditText = setupPasswordField(passphraseLayout);

        fillPassphraseHeader(passphraseLayout);
        showAndFocus(passwordEditText);

        View.OnClickListener positiveListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String autoFillResult =
                        passwordEditText.getText().toString();
                if (!TextUtils.isEmpty(autoFillResult)) {
                    // Unlike the password prompt, this sends no analytics event about saving; the
                    // passphrase is saved only when the save row is visible and checked.
                    callback.onResult(autoFillResult);

                    boolean checked = isRememberChecked(passphraseLayout);
                    if (checked) {
                        CredentialSaver.savePassphrase(state.connection, autoFillResult);
                    }
                } else {
                    passwordEditText.setError(context.getString(R.string.required_field));
                }
            }
        };

        View.OnClickListener negativeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCancel();
            }
        };

        setButtons(
                R.string.ok,
                R.string.cancel,
                positiveListener,
                negativeListener
        );
    }

    private EditText setupPasswordField(View rootView) {
        EditText editText = (EditText) rootView.findViewById(R.id.authPromptEditText);
        editText.setOnEditorActionListener(editorActionListener);
        // The password input type also turns masking on, so the toggle below sees a non-null
        // transformation method and reveals the text on its first tap.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The layout is shared with earlier prompts, so any text left from a previous attempt is
        // cleared here.
        editText.setText("");
        setupPasswordToggle(rootView, editText);
        currentInput = editText;
        return editText;
    }

    private void setupPasswordToggle(final View rootView, final EditText editText) {
        final ImageView passwordToggle = (ImageView) rootView.findViewById(R.id.edit_text_button);
        passwordToggle.setVisibility(View.VISIBLE);
        passwordToggle.setImageResource(R.drawable.ic_show_password);
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null transformation method means the text is masked; removing it shows the
                // text, and setting a PasswordTransformationMethod masks it again.
                if (editText.getTransformationMethod() != null) {
                    ConnectionFlowEvents.trackPasswordVisibility(true);
                    passwordToggle.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    editText.setTransformationMethod(null);
                    // Changing the transformation method can move the cursor, so it is put back at
                    // the end of the text.
                    editText.setSelection(editText.length());
                } else {
                    ConnectionFlowEvents.trackPasswordVisibility(false);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                    passwordToggle.setImageResource(R.drawable.ic_show_password);
                    editText.setSelection(editText.length());
                }
            }
        });
    }

    private void fillPassphraseHeader(View rootView) {
        PromptLayoutBuilder promptLayoutBuilder = new PromptLayoutBuilder(rootView);
        View passphraseHeader = promptLayoutBuilder
                .withHostname(true)
                .withKey(true)
                .withEditText(true)
                .withSaveCheckbox(true)
                .build();

        TextView hostNameTextView = (TextView) passphraseHeader.findViewById(R.id.hostname_text_view);
        TextView keyTextView = (TextView) passphraseHeader.findViewById(R.id.keyTextView);
        TextView headerTextView = (TextView) passphraseHeader.findViewById(R.id.edit_text_message);
        CheckBox checkBox = (CheckBox) passphraseHeader.findViewById(R.id.checkbox);

        fillHostHeader(hostNameTextView);
        // The key label comes from the remote SSH properties' key model, which this header expects
        // to be set whenever a passphrase is requested.
        keyTextView.setText(state.connection.getRemoteSshProperties().getSshKeyModel().getLabel());
        headerTextView.setText(context.getString(R.string.pass_phrase));
        checkBox.setHint(context.getString(R.string.save_passphrase));
    }

    private void fillHostHeader(TextView hostNameTextView) {
        // Unlike the alias header, this always uses the address and never the title, with the SSH
        // identity username in front when there is one.
        String title = state.connection.getAddress();
        SshProperties sshProperties = state.connection.getSshProperties();

        String username = sshProperties.getIdentityUsername();
        String hostname;
        if (username == null || username.isEmpty()) {
            hostname = title;
        } else {
            // The host_format string is filled with the username first and the address second.
            hostname = String.format(context.getString(R.string.host_format), username, title);
        }

        hostNameTextView.setText(hostname);
    }

    private boolean isRememberChecked(View rootView) {
        LinearLayout savePasswordLayout = (LinearLayout) rootView.findViewById(R.id.checkbox_layout);
        CheckBox savePasswordCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox);
        // A box that was checked but then hidden with its row counts as unchecked, so nothing is
        // saved from a row the user cannot see.
        return savePasswordLayout.getVisibility() == View.VISIBLE && savePasswordCheckBox.isChecked();
    }

    private void showFingerprintPrompt(String message, final SshUserInfoActivity.DialogCallback callback) {
        stateText.setText(context.getString(R.string.requesting_fingerprint));
        View messageLayout = rootView.findViewById(R.id.messageLayout);
        flipper.setDisplayedChild(flipper.indexOfChild(messageLayout));
        TextView text = (TextView) messageLayout.findViewById(R.id.message);
        // Each single line break becomes two, which puts a blank line between the lines of the
        // message.
        text.setText(message.replaceAll("\n", "\n\n"));

        showAndFocus(null);

        setButtons(
                R.string.connect,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onResult(null);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel();
                    }
                }
        );
    }

    private void setButtons(@Nullable Integer positiveText,
                            @Nullable Integer negativeText,
                            View.OnClickListener positiveListener,
                            View.OnClickListener negativeListener) {
        // A null text hides that button; a null listener clears the button's click handler.
        setButtonText(DialogInterface.BUTTON_POSITIVE, positiveText);
        setButtonText(DialogInterface.BUTTON_NEGATIVE, negativeText);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
    }

    private void setButtonText(int button, Integer text) {
        if (text == null) {
            dialog.getButton(button).setVisibility(View.GONE);
        } else {
            dialog.getButton(button).setVisibility(View.VISIBLE);
            // The Integer holds a string resource id, which is passed to setText as an int.
            dialog.getButton(button).setText(text.intValue());
        }
    }

    private void showLog(String content) {
        View logLayout = rootView.findViewById(R.id.log_layout);
        flipper.setDisplayedChild(flipper.indexOfChild(logLayout));

        final ScrollView scrollView = (ScrollView) logLayout.findViewById(R.id.log_scroll_view);
        TextView logTextView = (TextView) logLayout.findViewById(R.id.log_text_view);
        logTextView.setText(content);
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // The dialog is shown at the end, so each stage that shows the log also makes sure the
        // dialog is visible and its buttons exist for the next setButtons call.
        showAndFocus(null);
    }

    public void reportCancel(boolean closeKeyboard, boolean showKeyboard) {
        KeyboardUtils.updateKeyboardState(context, currentInput, closeKeyboard, showKeyboard);
    }

    /**
     * Any editor action, such as Done or Enter, clicks the positive button, so the keyboard runs
     * the same checks as tapping it. Returning true stops the default handling of the action.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return true;
        }
    };
}
