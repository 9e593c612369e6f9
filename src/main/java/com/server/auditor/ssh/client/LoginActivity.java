/*
 * Runs one screen for login, registration and re-registration, picked by the intent action
 * ("sa_action_login", "sa_action_registration", "sa_action_re-registration"). attemptLogin
 * validates the fields and hashes the password with SHA-256. In login mode it registers for push
 * and then starts login; in registration modes it checks the username, registers, then logs in.
 * Server results come back through onServiceCallback, dispatched on "bundle_action". A successful
 * login stores the API key and derives encryption and HMAC keys from the password, and the screen
 * finishes with RESULT_OK once the key storage reports all keys present. A GoogleApiClient with
 * the credentials API pre-fills the fields on start and saves the submitted credential after
 * login; username, hashedPassword and credential are set in attemptLogin and read by these later
 * callbacks.
 */
package com.server.auditor.ssh.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.encryption.KeyStorage;
import com.server.auditor.ssh.client.encryption.MasterPasswordDialog;
import com.server.auditor.ssh.client.encryption.SecretKeyProvider;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;
import com.server.auditor.ssh.client.keygen.handler.KeyCreator;
import com.server.auditor.ssh.client.fragments.dialogs.PurchaseDialogFragment;
import com.server.auditor.ssh.client.notifications.PushRegistrar;
import com.server.auditor.ssh.client.notifications.PushRegistrarFactory;
import com.server.auditor.ssh.client.notifications.RegistrationCallback;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.util.EmailValidator;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

public class LoginActivity extends SshBaseFragmentActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SyncCallbackResultReceiver {

    /**
     * Wraps emailField; validateInputs uses it to check the email format and show the error on the
     * field.
     */
    private MaterialEditTextValidator emailValidator;
    /**
     * Wraps passwordField; validateInputs uses it to reject an empty password.
     */
    private MaterialEditTextValidator passwordValidator;
    private MaterialEditText emailField;
    private MaterialEditText passwordField;
    private CheckBox passwordVisibilityCheckBox;
    private CheckBox syncIdentitiesCheckBox;
    /**
     * Set from the email field in attemptLogin, then used for the username check, registration,
     * both login calls and the stored API key.
     */
    private String username;
    /**
     * Set in onCreate to the intent action, or "" when the intent or its action is null, so the
     * equals calls elsewhere never see null; any value other than the three mode strings counts as
     * a registration mode for titles and views.
     */
    private String action;
    /**
     * Saves the master password hash once both derived keys are stored.
     */
    private MasterPasswordDialog passwordSaver;
    /**
     * Key storage over the default shared preferences; both KeyCreators write into it, and its
     * hasAllKeys check decides when login can finish.
     */
    private KeyStorage securityPreferences;
    /**
     * Shown when a login, registration or reset request starts, and dismissed on each failure
     * path, on success, and in onDestroy.
     */
    private ProgressDialogWrapper loadingDialog;
    private SyncServiceHelper syncServiceHelper;
    private SshKeyDBAdapter sshKeyDBAdapter;
    /**
     * Push registrar created in onCreate; its callback decides whether login is sent with a
     * notification token.
     */
    private PushRegistrar notificationsRegistry;
    /**
     * SHA-256 of the entered password; login and registration send this value, while the plain
     * text is kept for key derivation and the saved credential.
     */
    private String hashedPassword;

    // Client used to interact with Google APIs.
    private GoogleApiClient googleApiClient;
    /**
     * Built in attemptLogin before the server answers, but saved only after a successful login;
     * saveCredentials does nothing while it is null.
     */
    private Credential credential;

    private static final String LOG_TAG = "Login";
    private static final String TAG_SSH_LOGIN_ACTIVITY = "SshLoginActivity";
    /**
     * Preference flag set when the screen opens in a registration mode and cleared in
     * registerUser; while it is set, each onStop reports "Not Registered".
     */
    private static final String FLAG_REGISTRATION_STARTED = "flag_registration_started";

    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    private static final int REQUEST_CREDENTIALS = 2;

    /**
     * Purchase platform value sent in the User built by registerUser.
     */
    private static String getMarketName() {
        return "google_play";
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_activity, menu);
        return true;
    }


    /**
     * The login item is visible in every mode; outside login mode it also gets the check icon and
     * the registration title.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (action.equals("sa_action_login")) {
            menu.findItem(R.id.login)
                    .setVisible(true);

        } else {
            menu.findItem(R.id.login)
                    .setVisible(true)
                    .setIcon(R.drawable.ic_check_white)
                    .setTitle(R.string.registration_screen);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * The toolbar login item runs the same path as the keyboard Done action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.login:
                attemptLogin();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    /**
     * Puts the layout back in its collapsed state (zero top margin, info text hidden), the same
     * end state animatePasswordInfo(false) leaves, and moves focus to the email field.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.passwordAndLoginViews);
        TextView passwordInfo = (TextView)findViewById(R.id.textViewPasswordInformation);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();
        params.topMargin = 0;
        linearLayout.setLayoutParams(params);
        passwordInfo.setVisibility(View.INVISIBLE);

        emailField.requestFocus();
    }


    /**
     * Removing the listener stops the sync helper from calling back into this finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        syncServiceHelper.removeListener(this);

        if(action.equals("sa_action_re-registration")) {
            //remove just this two keys after reregistration
            preferences.edit().remove("sa_pro_purchase_tooken").commit();
            preferences.edit().remove("sa_pro_subscription_sku").commit();
        }

        // Dismisses the dialog if it is still up so it does not outlive the activity window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Does nothing beyond a toast when offline; invalid fields are marked by validateInputs and
     * stop the attempt.
     */
    public void attemptLogin() {
        if (!isNetworkAvailable()) {
            showToast(R.string.toast_internet_available);

        } else if (validateInputs()) {
            username = emailField.getEditableText().toString();
            String password = passwordField.getEditableText().toString();
            // Only the hash goes to the server; the plain password stays in the field and is read
            // again later for key derivation.
            hashedPassword = EncryptionUtils.sha256(password);
            credential = new Credential.Builder(username)
                    .setPassword(password)
                    .build();

            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }

            if (action.equals("sa_action_login")) {
                startLoginWithNotifications();

            } else if (action.equals("sa_action_registration")||action.equals("sa_action_re-registration")) {
                startRegistration();

            } else {
                // An empty or unknown action has no flow, so the dialog just shown is closed
                // again.
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Ignores results without a bundle or without "bundle_action"; every other result is logged
     * and handled by action.
     */
    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        if (resultData == null) {
            return;
        }

        if (resultData.getString("bundle_action") == null) {
            return;
        }

        AppLogger.e(
                TAG_SSH_LOGIN_ACTIVITY,
                "Result Code= " + Integer.toString(resultCode) + "Action = " + resultData.getString("bundle_action")
        );

        // This local shadows the field action, so mode checks inside this method use
        // LoginActivity.this.action.
        String action = resultData.getString("bundle_action");
        if (action == null)
            return;

        // Only result code 200 counts as success; any other code is reported as a wrong login or
        // password.
        if (action.equals("action_login")) {
            if (resultCode == 200) {
                ApiKey key = (ApiKey) resultData.getParcelable("bundle_api_key");
                key.setUsername(username);
                // Stores the API key with the username before the session is marked logged in, so
                // the session loads the new key from preferences.
                key.saveToPreferences(preferences.edit()).commit();

                // The session loads the key just committed and is then marked logged in.
                SessionStorage.getInstance().loadApiKey(preferences);
                SessionStorage.getInstance().setLoggedIn(true);

                resetPreviousStorageKeys();

                // One provider per key type; each hands its result to a KeyCreator that writes
                // into securityPreferences, and both creators share keyStoredListener.
                final SecretKeyProvider keyProvider = new SecretKeyProvider();
                final SecretKeyProvider hmacKeyProvider = new SecretKeyProvider();

                final KeyStoredListener keyStoredListener = new KeyStoredListener() {
                    @Override
                    public void onKeyStored() {
                        // The shared listener runs once per stored key; it returns early until
                        // hasAllKeys is true, so the steps below wait for both derivations.
                        if (!securityPreferences.hasAllKeys()) {
                            return;
                        }

                        if (LoginActivity.this.loadingDialog.isShowing()) {
                            LoginActivity.this.loadingDialog.dismiss();
                        }
                        // The hash is taken from the field's current text, not from the
                        // credential.
                        passwordSaver.saveMasterPasswordHash(passwordField.getEditableText().toString());
                        resetSession();
                        // Registration modes send the initial settings before the profile is
                        // fetched.
                        if (LoginActivity.this.action.equals("sa_action_registration") ||
                                LoginActivity.this.action.equals("sa_action_re-registration")) {
                            SASettings settings = new SASettings(LoginActivity.this);
                            syncServiceHelper.putSettingsFirstly(settings);
                        }
                        AdapterRegistry
                                .getInstance()
                                .getSyncServiceHelper()
                                .getUserProfile();
                        setResult(RESULT_OK,getIntent());
                        finish();
                    }
                };

                KeyCreator encryptionKeyReceiver = new KeyCreator(
                        KeyStorage.KeyType.ENCRIPTION,
                        securityPreferences, keyStoredListener
                );

                KeyCreator hmacKeyReceiver = new KeyCreator(
                        KeyStorage.KeyType.HMAC,
                        securityPreferences, keyStoredListener
                );

                keyProvider.setListener(encryptionKeyReceiver);
                hmacKeyProvider.setListener(hmacKeyReceiver);

                // The remote key entries are dropped before the new local keys are derived; apply
                // writes them in the background.
                preferences
                        .edit()
                        .remove("remote_hmac_secret_key")
                        .remove("remote_secret_key")
                        .apply();

                // Both derivations are asynchronous, so saveCredentials, the subscription query
                // and device activation below start right away, without waiting for the keys.
                keyProvider.deriveLocalKeyAsync(passwordField.getEditableText().toString());
                hmacKeyProvider.deriveHmacKeyAsync(passwordField.getEditableText().toString());
                saveCredentials();
                AdapterRegistry.getInstance().getSyncServiceHelper().getUSerSubscriptionInfo();
                AdapterRegistry.getInstance().getSyncServiceHelper().activateDevice();

            } else {
                // showPasswordError sets the message on the email field, and the lines below
                // repeat it on the password field, so both fields show the error.
                showPasswordError(R.string.error_wrong_login_password);
                passwordField.setHideUnderline(false);
                passwordField.setError(getString(R.string.error_wrong_login_password));

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

        } else if (action.equals("action_check_username")) {
            if (resultCode != 200) {
                loadingDialog.dismiss();
                showToast(R.string.unexcpected_error);

            } else if (((CheckUserName) resultData.getParcelable("bundle_result")).getResult()) {
                registerUser();

            } else {
                loadingDialog.dismiss();
                passwordField.setError(getString(R.string.this_email_already_used));
            }

        } else if (action.equals("action_registration")) {
            if (resultCode != 201) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } else {
                preferences.edit().remove("sa_pro_purchase_tooken").commit();
                preferences.edit().remove("sa_pro_subscription_sku").commit();
                startLoginWithNotifications();
            }
        } else if (action.equals("action_reset_password")) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            if (resultCode == 201) {
                Toast.makeText(
                        this,
                        R.string.toast_password_reset_instructions,
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    }

    /**
     * Saves the submitted credential only when googleApiClient reports isConnected() as true. Otherwise the
     * save is skipped without retry.
     */
    private void saveCredentials() {
        if (credential == null) {
            return;
        }

        if (googleApiClient.isConnected()) {
            // Both callbacks only log the status; the screen is not changed either way.
            Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(new ResolvingResultCallbacks<Status>(this, 1) {
                @Override
                public void onSuccess(@NonNull Status status) {
                    AppLogger.d(LOG_TAG, "onSuccess");
                    AppLogger.d(LOG_TAG, "status message: " + status.getStatusMessage());
                }

                @Override
                public void onUnresolvableFailure(@NonNull Status status) {
                    AppLogger.d(LOG_TAG, "onUnresolvableFailure");
                    AppLogger.d(LOG_TAG, "status message: " + status.getStatusMessage());
                }
            });
        }
    }

    /**
     * The action must be read before setupToolbar, initViews and markRegistrationStarted, which
     * all branch on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContentLayout(R.layout.login_activity);

        Intent intent = getIntent();
        action = "";
        if (intent != null)
            action = (intent.getAction() == null) ? "" : intent.getAction();

        loadingDialog = new ProgressDialogWrapper(
                LoginActivity.this,
                "",
                getResources().getString(R.string.progressdialog_login),
                false
        );

        setupToolbar();
        initServices();
        initViews();
        markRegistrationStarted();

        syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        syncServiceHelper.addListener(this);

        notificationsRegistry = PushRegistrarFactory.create(getApplicationContext());

        // enableAutoManage ties the client's connection to this activity's lifecycle, so nothing
        // here connects or disconnects it by hand.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .enableAutoManage(this, this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        AnalyticsTracker.getInstance().sendScreen("Login");
    }

    /**
     * Called on every onStart. Success fills both fields, status code 6 goes to
     * resolveCredentialStatus, and any other status is only logged.
     */
    private void requestSavedCredentials() {
        CredentialRequest crReq = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build();

        Auth.CredentialsApi.request(googleApiClient, crReq).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult result) {
                Status status = result.getStatus();

                if (status.isSuccess()) {
                    fillCredentials(result.getCredential());

                } else if (status.getStatusCode() == 6) {
                    // resolution required
                    resolveCredentialStatus(status);

                } else {
                    Log.w(LOG_TAG, "Unexpected status code: " + status.getStatusCode());
                }
            }
        });
    }


    /**
     * Does nothing unless hasResolution() on the status is true. A failure to start the resolution intent is
     * logged and not shown.
     */
    private void resolveCredentialStatus(Status status) {
        if (!status.hasResolution()) {
            return;
        }

        try {
            status.startResolutionForResult(LoginActivity.this, REQUEST_CREDENTIALS);

        } catch (IntentSender.SendIntentException e) {
            Log.e(LOG_TAG, "STATUS: Failed to send resolution.", e);
        }
    }


    /**
     * Puts the id in the email field and the password in the password field, then focuses it with
     * the cursor at the end; in registration modes that focus also starts the info animation.
     */
    private void fillCredentials(Credential credential) {
        emailField.setText(credential.getId());
        passwordField.setText(credential.getPassword());
        passwordField.requestFocus();
        passwordField.setSelection(passwordField.getText().length());
    }


    /**
     * For REQUEST_CREDENTIALS, RESULT_OK reads the chosen credential from the Play Services extra;
     * any other result is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CREDENTIALS) {
            if (resultCode == RESULT_OK) {
                fillCredentials((Credential) data.getParcelableExtra("com.google.android.gms.credentials.Credential"));
            } else {
                Log.e(LOG_TAG, "Credential Read: NOT OK");
            }
        }
    }


    /**
     * The flag is set again each time the screen is created in a registration mode, even if an
     * earlier run cleared it.
     */
    private void markRegistrationStarted() {
        if (action.equals("sa_action_registration") ||
                action.equals("sa_action_re-registration")) {
            preferences.edit().putBoolean(FLAG_REGISTRATION_STARTED, true).apply();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        notificationsRegistry.checkPlayServices(this);
        requestSavedCredentials();
    }


    /**
     * Fires on each stop while the flag is set, so leaving and returning before registering can
     * send the event more than once.
     */
    @Override
    protected void onStop() {
        if (preferences.getBoolean(FLAG_REGISTRATION_STARTED, false)) {
            AnalyticsTracker
                    .getInstance()
                    .sendEvent(
                            "Purchase Dialog",
                            "Registration Flow",
                            "Not Registered",
                            0L
                    );
        }

        super.onStop();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Play Services are checked on every resume as well as in onStart.
        notificationsRegistry.checkPlayServices(this);
    }


    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Only the login action gets the login title; every other action, including "", gets the
        // registration title.
        if (action.equals("sa_action_login")) {
            getSupportActionBar().setTitle(R.string.login_screen);
        } else {
            getSupportActionBar().setTitle(R.string.registration_screen);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    private void initServices() {
        securityPreferences = new KeyStorage(PreferenceManager.getDefaultSharedPreferences(this));
        passwordSaver = new MasterPasswordDialog(this);
        sshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
    }


    /**
     * In login mode the plan panel is hidden and the reset button is shown. Otherwise the sync
     * identities box is shown, and the yearly price appears when the stored SKU is yearly or
     * absent (it defaults to yearly); any other SKU hides the panel.
     */
    private void initViews() {
        LinearLayout planLayout = (LinearLayout) findViewById(R.id.topLevelLayout);
        TextView priceTxt = (TextView) findViewById(R.id.topLevelTextView);
        emailField = (MaterialEditText) findViewById(R.id.editTextLogin);
        passwordField = (MaterialEditText) findViewById(R.id.editTextPassword);
        passwordVisibilityCheckBox = (CheckBox) findViewById(R.id.checkBoxPasswordLogin);
        syncIdentitiesCheckBox = (CheckBox) findViewById(R.id.checkBoxSyncSshKeyPassword);

        initValidators();
        initPasswordVisibilityToggle();

        if (action.equals("sa_action_login")) {
            planLayout.setVisibility(View.GONE);
            initForgotPasswordButton();

        } else {
            syncIdentitiesCheckBox.setVisibility(View.VISIBLE);
            String planId = preferences.getString(
                    "sa_pro_subscription_sku",
                    PurchaseDialogFragment.yearlyProductId);

            if (planId.equals(PurchaseDialogFragment.yearlyProductId)) {
                priceTxt.setText(getString(R.string.yearly_price));
            } else {
                planLayout.setVisibility(View.GONE);
            }
        }

        initEditorActionListener();
        initPasswordFocusListener();
    }

    private void initValidators() {
        emailValidator = new MaterialEditTextValidator(emailField);
        passwordValidator = new MaterialEditTextValidator(passwordField);
    }


    /**
     * Reset is offered only in login mode, and the dialog starts with whatever the email field
     * holds.
     */
    private void initForgotPasswordButton() {
        Button forgotPasswordButton = (Button) findViewById(R.id.buttonForgotPassword);
        forgotPasswordButton.setVisibility(View.VISIBLE);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentLogin = emailField.getText().toString();
                showResetPasswordDialog(currentLogin);
            }
        });
    }


    /**
     * The OK button gets no listener at creation and is wired after show, because getButton
     * returns null before then; this way an invalid email keeps the dialog open instead of closing
     * it.
     */
    private void showResetPasswordDialog(String currentLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LinearLayout dialogContent = (LinearLayout) View.inflate(this, R.layout.edit_text_dialog, null);
        final MaterialEditText emailInput = (MaterialEditText) dialogContent.findViewById(R.id.editTextDialog);
        emailInput.setText(currentLogin);
        emailInput.setHint(R.string.email_hint);

        final AlertDialog dialog = builder
                .setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setView(dialogContent)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();

        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateEmailField(emailInput)) {
                    // The email is trimmed only after validation, so leading or trailing spaces
                    // are checked by the validator but not sent.
                    String email = emailInput.getText().toString().trim();
                    requestPasswordReset(email);
                    dialog.dismiss();
                }
            }
        });
    }


    /**
     * The answer arrives in onServiceCallback as "action_reset_password", which closes this
     * dialog.
     */
    private void requestPasswordReset(String email) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        syncServiceHelper.resetPassword(email);
    }


    /**
     * Returns false with a toast when offline; a bad format returns false and the validator marks
     * the field instead.
     */
    private boolean validateEmailField(MaterialEditText emailField) {
        boolean result = true;

        if (!isNetworkAvailable()) {
            showToast(R.string.toast_internet_available);

            result = false;

        } else if(!checkEmailFormat(emailField)) {
            result = false;
        }

        return result;
    }


    /**
     * Builds a fresh validator for the given field, with the same empty-or-invalid rule
     * validateInputs applies to the main email field.
     */
    private boolean checkEmailFormat(MaterialEditText emailField) {
        MaterialEditTextValidator emailValidator = new MaterialEditTextValidator(emailField);

        boolean isValid = emailValidator.validateResource(R.string.error_incorrect_format,
                new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        return !TextUtils.isEmpty(value) && EmailValidator.isValidEmail(value);
                    }
                }
        );

        return isValid;
    }


    /**
     * Only IME_ACTION_DONE starts login, but returning true consumes every editor action on the
     * field.
     */
    private void initEditorActionListener() {
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus();
                    attemptLogin();
                }
                return true;
            }
        });
    }


    /**
     * Saves the cursor end before changing the input type and restores it afterwards, so the
     * cursor stays where it was.
     */
    private void initPasswordVisibilityToggle() {
        passwordVisibilityCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int selectionEnd = passwordField.getSelectionEnd();

                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                passwordField.setSelection(selectionEnd);
            }
        });
    }


    /**
     * Only registration modes animate the info text; in login mode focus changes do nothing.
     */
    private void initPasswordFocusListener() {
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == R.id.editTextPassword && (action.equals("sa_action_registration")||(action.equals("sa_action_re-registration")))) {
                    animatePasswordInfo(hasFocus);
                }
            }
        };
        passwordField.setOnFocusChangeListener(listener);
    }


    /**
     * Slides the field container by the info text's measured height while the text fades. Example:
     * height 120 and show gives a translation of 0 to 120, then top margin 120; hide gives 0 to
     * -120, then margin 0 and the text is hidden. A height of 0 (not measured yet) skips the
     * animation.
     */
    private void animatePasswordInfo(final boolean show) {
        float startAlpha = 1.0f;
        float endAlpha = 0.0f;
        int endPos = 0;
        int startPos = 0;

        final TextView passwordInfo = (TextView)findViewById(R.id.textViewPasswordInformation);
        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.passwordAndLoginViews);

        final int height = passwordInfo.getMeasuredHeight();
        if (height <= 0) {
            return;
        }

        if (show) {
            endPos = height;
            startAlpha = 0.0f;
            endAlpha = 1.0f;

        } else {
            endPos = -height;
        }

        // The translation is not kept after it ends; the margin set in onAnimationEnd holds the
        // final position.
        TranslateAnimation cardInfoAnimation = new TranslateAnimation(0, 0, startPos, endPos);
        cardInfoAnimation.setDuration(500);
        cardInfoAnimation.setFillAfter(false);
        cardInfoAnimation.setFillEnabled(true);

        AlphaAnimation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setDuration(500);
        // The fade keeps its final alpha, so the text stays faded in or out after the animation.
        animation.setFillAfter(true);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (show) {
                            passwordInfo.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)linearLayout.getLayoutParams();

                        if (!show) {
                            params.topMargin = 0;
                            linearLayout.setLayoutParams(params);
                            passwordInfo.setVisibility(View.INVISIBLE);

                        } else {
                            params.topMargin = height;
                            linearLayout.setLayoutParams(params);
                        }
                    }
                }
        );

        linearLayout.setAnimation(cardInfoAnimation);
        linearLayout.startAnimation(cardInfoAnimation);
        passwordInfo.setAnimation(animation);
        passwordInfo.startAnimation(animation);
    }


    /**
     * The callback is set before register so either outcome reaches it; login starts with the
     * token on success and without one on failure, so a push failure never blocks login.
     */
    private void startLoginWithNotifications() {
        notificationsRegistry.setCallback(
                new RegistrationCallback() {

                    @Override
                    public void onRegistrationComplete(String notificationToken) {
                        syncServiceHelper
                                .startLogin(
                                        username,
                                        hashedPassword,
                                        notificationToken
                                );
                    }

                    @Override
                    public void onRegistrationFailed() {
                        syncServiceHelper
                                .startLogin(username, hashedPassword);
                    }
                }
        );

        notificationsRegistry.register(this);
    }


    /**
     * Stores the sync identities choice, then asks whether the username can be used; the answer
     * comes back as "action_check_username".
     */
    private void startRegistration() {
        if (!EmailValidator.isValidEmail(username)) {
            loadingDialog.dismiss();
            showPasswordError(R.string.error_incorrect_format);

        } else {
            preferences
                    .edit()
                    .putBoolean(
                            getString(R.string.settings_key_sync_identities),
                            syncIdentitiesCheckBox.isChecked()
                    )
                    .commit();

            AdapterRegistry
                    .getInstance()
                    .getSyncServiceHelper()
                    .checkUserName(username);
        }
    }


    /**
     * Despite the name, the error goes on the email field.
     */
    private void showPasswordError(int err_msg_id) {
        emailField.setHideUnderline(false);
        emailField.setError(getString(err_msg_id));
    }


    /**
     * Reads the stored purchase token (default "") and SKU (default yearly), and passes the hashed
     * password in two slots. The "Registered" event is sent and the flag cleared at most once,
     * which also stops onStop from reporting "Not Registered".
     */
    private void registerUser() {
        String tooken = preferences.getString("sa_pro_purchase_tooken", "");
        String sku = preferences.getString(
                "sa_pro_subscription_sku",
                PurchaseDialogFragment.yearlyProductId);
        String purchasePlatform = getMarketName();
        String packageName = getPackageName();
        User user = new User(
                username,
                hashedPassword,
                hashedPassword,
                purchasePlatform,
                tooken,
                sku,
                "",
                packageName
        );
        AdapterRegistry
                .getInstance()
                .getSyncServiceHelper()
                .registration(user);

        if (preferences.getBoolean(FLAG_REGISTRATION_STARTED, false)) {
            preferences.edit().remove(FLAG_REGISTRATION_STARTED).apply();
            AnalyticsTracker
                    .getInstance()
                    .sendEvent(
                            "Purchase Dialog",
                            "Registration Flow",
                            "Registered",
                            0L
                    );
        }
    }


    /**
     * Both validators run before the && so both fields show their errors in one pass.
     */
    private boolean validateInputs() {
        boolean emailIsValid = emailValidator.validateResource(
                R.string.error_incorrect_format,
                new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        return !TextUtils.isEmpty(value) && EmailValidator.isValidEmail(value);
                    }
                }
        );

        boolean passwordIsValid = passwordValidator.validateResource(
                R.string.required_field,
                new Validator<String>() {
                    @Override
                    public boolean isValid(String value) {
                        return !TextUtils.isEmpty(value);
                    }
                }
        );

        return emailIsValid && passwordIsValid;
    }


    private void resetPreviousStorageKeys() {
        sshKeyDBAdapter.resetPreviousStorageKeys();
    }


    private void showToast(int msgID) {
        Toast.makeText(this, msgID, Toast.LENGTH_LONG).show();
    }


    /**
     * Called after the keys are stored, so every open session is closed before the screen
     * finishes.
     */
    private void resetSession() {
        SessionManager.getInstance().closeAllSessions();
    }


    /**
     * No connection state is kept; saveCredentials checks isConnected itself.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //playServices connected
    }

    @Override
    public void onConnectionSuspended(int i) {
        //connection suspended
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        //failed to connect with google
    }
}
