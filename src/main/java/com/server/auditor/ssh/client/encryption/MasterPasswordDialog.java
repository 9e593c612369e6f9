/*
 * Shows a password prompt that cannot be cancelled and reports the user's choice to a
 * KeyGenerationObserver. Cancel reports failure. Logout starts ChangePasswordActivity with a
 * logout action and reports a start. OK stores a salted hash of the first password ever entered,
 * passes the SHA-256 of the password and the password itself to the observer, and shows a progress
 * dialog. Two SecretKeyProviders are given KeyCreators that share one stored-key callback; each
 * callback runs onKeysReady, which reports success and closes the progress dialog once both remote
 * keys are in KeyStorage. The observer field is read at event time, so a listener set later sees
 * events from then on.
 */
package com.server.auditor.ssh.client.encryption;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.keygen.callback.KeyGenerationObserver;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;
import com.server.auditor.ssh.client.keygen.handler.KeyCreator;
import com.server.auditor.ssh.client.listeners.DialogCallback;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;

public class MasterPasswordDialog {

    private final Context context;
    /**
     * Each provider is linked to a KeyCreator in setupKeyProviders, and both creators write
     * through the same keyStorage.
     */
    private final SecretKeyProvider hmacKeyProvider = new SecretKeyProvider();
    private final SecretKeyProvider encryptionKeyProvider = new SecretKeyProvider();
    private final KeyStorage keyStorage;
    private final SharedPreferences preferences;

    private AlertDialog dialog;
    private final ProgressDialogWrapper progressDialog;
    private KeyGenerationObserver listener;

    public MasterPasswordDialog(Context context) {
        this.context = context;

        // The same default preferences hold the stored keys and the master password hash.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        keyStorage = new KeyStorage(preferences);
        setupKeyProviders();

        progressDialog = new ProgressDialogWrapper(this.context, "", context.getResources().getString(R.string.progressdialog_login), false);
        // A dim amount of 1.0 fully darkens the screen behind the progress dialog.
        progressDialog.setDimAmount(1.0f);

        // The dialog is built once here; showDialog and hideDialog reuse the same instance.
        createDialog(context);
    }

    private void setupKeyProviders() {
        // One listener is shared by both KeyCreators, so onKeysReady runs after each key is stored
        // and can only succeed once both keys exist.
        KeyStoredListener keyStoredListener = new KeyStoredListener() {
            @Override
            public void onKeyStored() {
                onKeysReady();
            }
        };

        KeyCreator hmacKeyCreator = new KeyCreator(KeyStorage.KeyType.HMAC, keyStorage, keyStoredListener);
        KeyCreator aesKeyCreator = new KeyCreator(KeyStorage.KeyType.ENCRIPTION, keyStorage, keyStoredListener);

        hmacKeyProvider.setListener(aesKeyCreator);
        encryptionKeyProvider.setListener(hmacKeyCreator);
    }

    public void setListener(KeyGenerationObserver listener) {
        this.listener = listener;
    }

    /**
     * One click listener serves all three buttons and dispatches on the view id. The callback
     * closes both dialogs for cancel and logout, while OK leaves the prompt open behind the
     * progress dialog.
     */
    public void setupButtons(final Context context, final Button ok, final Button cancel,
                             final Button logout, final EditText passwordInput, final DialogCallback callback) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.buttonCancel:

                        if (listener != null) {
                            // Failure is reported to the observer before the dialogs close.
                            listener.onFailure();
                        }
                        callback.onAction();
                        break;

                    case R.id.buttonLogout:
                        Intent i = new Intent(MasterPasswordDialog.this.context, ChangePasswordActivity.class);
                        i.setAction("logout_action");
                        MasterPasswordDialog.this.context.startActivity(i);

                        if (listener != null) {
                            // Logout reports onStart to the observer, not onFailure.
                            listener.onStart();
                        }
                        callback.onAction();
                        break;

                    case R.id.buttonOk:
                        // An empty password shows a toast and keeps the prompt open without
                        // notifying the observer.
                        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
                            String masterPassword = passwordInput.getText().toString();

                            // Only the first password ever entered is hashed and saved; later
                            // entries, even different ones, leave the stored hash unchanged.
                            saveHashIfAbsent(masterPassword);

                            if (listener != null) {
                                listener.onProgress(EncryptionUtils.sha256(masterPassword), masterPassword);
                            }

                            // Checks isShowing so that repeated OK presses do not show the
                            // progress dialog again.
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }

                        } else {
                            Toast.makeText(context, R.string.toast_connection_failed_by_password, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        ok.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        logout.setOnClickListener(onClickListener);

    }

    public void showDialog() {
        // Any progress dialog left from an earlier OK is closed before the prompt is shown again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (!dialog.isShowing()) {
            dialog.show();
            // dimAmount 1 fully darkens the screen behind the prompt. Clearing the two focus flags
            // lets the soft keyboard appear for the password field.
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 1f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void hideDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (dialog != null) {
            // hide keeps the dialog instance so that showDialog can display it again.
            dialog.hide();
        }

    }

    private void createDialog(Context context) {
        View dialogLayout = ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.master_password_dialog_request, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        // Because the dialog is not cancelable, back presses and outside touches do not close it,
        // so one of the three buttons must be used.
        builder.setCancelable(false);

        dialog = builder.create();

        dialog.setTitle(R.string.request_password);
        dialog.setMessage(this.context.getResources().getString(R.string.set_changed_password));

        final EditText passwordInput = (EditText) dialogLayout.findViewById(R.id.editForPassword);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
        passwordInput.setHint(R.string.master_password_hint);

        final Button ok = (Button) dialogLayout.findViewById(R.id.buttonOk);
        final Button cancel = (Button) dialogLayout.findViewById(R.id.buttonCancel);
        final Button logout = (Button) dialogLayout.findViewById(R.id.buttonLogout);

        setupButtons(context, ok, cancel, logout, passwordInput, new DialogCallback() {
            @Override
            public void onAction() {
                // Closes the prompt and any visible progress dialog together.
                dialog.dismiss();
                dialog.cancel();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * apply writes asynchronously; the hash is salted, see EncryptionUtils.saltedPasswordHash.
     */
    public void saveMasterPasswordHash(String password) {
        preferences
                .edit()
                .putString("master_password_hash", EncryptionUtils.saltedPasswordHash(password))
                .apply();
    }

    private void saveHashIfAbsent(String newPassword) {
        String oldPasswordHash = getMasterPasswordHash();

        // The empty string is the default from getMasterPasswordHash and means no hash is stored.
        // Because saltedPasswordHash returns "" when PBKDF2 is unavailable, that case saves again
        // on every OK.
        if (oldPasswordHash.equals("")) {
            // persist password in hashed format
            saveMasterPasswordHash(newPassword);
        }
    }

    private String getMasterPasswordHash() {
        return preferences.getString("master_password_hash", "");
    }

    private void onKeysReady() {
        // If the other remote key is not yet stored, this call does nothing, and success is
        // reported on the later call.
        if (keyStorage.hasAllKeys()) {
            if (listener != null) {
                listener.onSuccess();
            }
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
