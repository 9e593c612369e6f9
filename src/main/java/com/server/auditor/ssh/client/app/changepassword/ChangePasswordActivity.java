/*
 * Runs the password change as a chain of asynchronous steps driven by sync-service callbacks.
 * attemptChange validates the form and snapshots the current salts and keys, then asks for a
 * crypto-spec regeneration. deriveNewKeys rebuilds both keys from the new password, and
 * sendChangePassword posts the re-encrypted objects. onServiceCallback routes each result by its
 * bundle action, so the activity stays registered as a listener from onCreate until onDestroy. The
 * old salt and key fields carry the snapshot between steps and are read back only by
 * restoreOldCrypto when the change is refused.
 */
package com.server.auditor.ssh.client.app.changepassword;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.dialog.ProgressDialogWrapper;
import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.interfaces.SyncableModel;
import com.server.auditor.ssh.client.encryption.BugReportingEncryptor;
import com.server.auditor.ssh.client.encryption.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.encryption.KeyStorage;
import com.server.auditor.ssh.client.encryption.SecretKeyProvider;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;
import com.server.auditor.ssh.client.keygen.handler.KeyCreator;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapterAbstract;
import com.server.auditor.ssh.client.synchronization.api.adapters.ChangePasswordConverters;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * "logout_action" signs the account out of this device at once. "change_password_action" asks for
 * the current and a new password, gets new salts from the server, derives new remote keys,
 * re-encrypts every synced object with them and sends it all in one password change; a refused
 * change puts the old salts and keys back.
 */
public class ChangePasswordActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {

    private SyncServiceHelper syncServiceHelper;
    private KeyStorage keyStorage;
    private ProgressDialogWrapper progressDialog;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    /**
     * Both typed passwords are kept between the asynchronous steps. newPassword feeds key
     * derivation, the request hash and the stored hash on success; oldPassword is used only for
     * the request hash.
     */
    private String oldPassword;
    private String newPassword;
    /**
     * Snapshot taken by keepOldCrypto before new salts are requested, and written back by
     * restoreOldCrypto if the server refuses the change.
     */
    private String oldBase64Salt;
    private String oldBase64HmacSalt;
    private String oldEncryptionKey;
    private String oldHmacKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncServiceHelper = AdapterRegistry.getInstance().getSyncServiceHelper();
        keyStorage = new KeyStorage(preferences);

        // The logout path returns before the layout, the progress dialog and the listener are set
        // up, which is why onDestroy checks progressDialog for null.
        if ("logout_action".equals(getIntent().getAction())) {
            logout();
            finish();
            return;
        }

        inflateContentLayout(R.layout.change_password_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.change_password_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        oldPasswordField = (EditText) findViewById(R.id.editTextOldPassword);
        newPasswordField = (EditText) findViewById(R.id.editTextNewPassword);
        confirmPasswordField = (EditText) findViewById(R.id.editTextConfirmPassword);
        progressDialog = new ProgressDialogWrapper(this, getString(R.string.progressdialog_login));
        // Registered here and removed in onDestroy; every step after attemptChange reaches this
        // activity only through onServiceCallback.
        syncServiceHelper.addListener(this);

        Button changeButton = (Button) findViewById(R.id.buttonChangePassword);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        syncServiceHelper.removeListener(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Asks the sync helper to deactivate the device, then removes the stored user name, API key,
     * salts, remote keys, password hash, subscription and sync timestamps and turns the widget
     * flag off. commit() writes synchronously, so the preferences are cleared before finish() ends
     * the activity. Every session field is then reset.
     */
    private void logout() {
        syncServiceHelper.deactivateDevice();
        preferences.edit()
                .remove("SA_USERNAME").remove("SA_KEY").remove("SA_SALT").remove("SA_HMAC_SALT")
                .remove("remote_secret_key").remove("remote_hmac_secret_key").remove("master_password_hash")
                .remove("SA_SUB_VALID").remove("SA_SERV_TIME")
                .remove("Last Synced Time for bulk").remove("last_sync_datetime")
                .putBoolean("is_widget_enabled", false)
                .commit();
        SessionStorage.getInstance()
                .setApiKey(null)
                .setEncryptionKey(null)
                .setHmacKey(null)
                .setSyncEnabled(false)
                .setKeepLoggedIn(false)
                .setLoggedIn(false);
    }

    /**
     * Checks in this order and stops at the first problem, marking only that field: empty old
     * password, empty new password, a confirmation that differs, then no network. The old password
     * is not verified locally; only its hash goes to the server later. On success the snapshot is
     * taken before regenerateCryptoSpecs, because the regeneration puts new salts in the session.
     */
    private void attemptChange() {
        String oldValue = oldPasswordField.getText().toString();
        String newValue = newPasswordField.getText().toString();
        if (TextUtils.isEmpty(oldValue)) {
            oldPasswordField.setError(getString(R.string.required_field));
        } else if (TextUtils.isEmpty(newValue)) {
            newPasswordField.setError(getString(R.string.required_field));
        } else if (!newValue.equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.setError(getString(R.string.passwords_do_not_match));
        } else if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.toast_internet_available, Toast.LENGTH_LONG).show();
        } else {
            oldPassword = oldValue;
            newPassword = newValue;
            progressDialog.show();
            keepOldCrypto();
            syncServiceHelper.regenerateCryptoSpecs();
        }
    }

    @Override
    public void onServiceCallback(int resultCode, Bundle resultData) {
        // A null bundle counts as no action, and results for any other action are ignored.
        String action = resultData != null ? resultData.getString("bundle_action") : null;
        if ("action_regenerate_crypto_specs".equals(action)) {
            // Only 200 moves on to key derivation; any other code ends the attempt without calling
            // restoreOldCrypto.
            if (resultCode == 200) {
                deriveNewKeys();
            } else {
                onChangeFailed();
            }
        } else if ("action_change_password".equals(action)) {
            // Both 200 and 201 count as success. master_password_hash is replaced with the new
            // password's salted hash so the stored hash matches the new password.
            if (resultCode == 200 || resultCode == 201) {
                progressDialog.dismiss();
                preferences.edit().putString("master_password_hash", EncryptionUtils.saltedPasswordHash(newPassword)).apply();
                Toast.makeText(this, R.string.password_changed, Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The session and key storage get the pre-change salts and keys back before the
                // failure is shown.
                restoreOldCrypto();
                onChangeFailed();
            }
        }
    }

    /**
     * The server's new salts are in the session now; both remote keys are derived again from the
     * new password.
     */
    private void deriveNewKeys() {
        SecretKeyProvider encryptionKeyProvider = new SecretKeyProvider();
        SecretKeyProvider hmacKeyProvider = new SecretKeyProvider();
        // Called once per stored key. hasAllKeys holds only after both new keys are in storage, so
        // the send waits for the slower of the two derivations.
        KeyStoredListener listener = new KeyStoredListener() {
            @Override
            public void onKeyStored() {
                if (keyStorage.hasAllKeys()) {
                    sendChangePassword();
                }
            }
        };
        encryptionKeyProvider.setListener(new KeyCreator(KeyStorage.KeyType.ENCRIPTION, keyStorage, listener));
        hmacKeyProvider.setListener(new KeyCreator(KeyStorage.KeyType.HMAC, keyStorage, listener));
        // Removing both keys first keeps hasAllKeys false until the new ones arrive. Without this,
        // the first callback would see the other, still old key and send too early.
        keyStorage.removeKey(KeyStorage.KeyType.ENCRIPTION);
        keyStorage.removeKey(KeyStorage.KeyType.HMAC);
        encryptionKeyProvider.deriveLocalKeyAsync(newPassword);
        hmacKeyProvider.deriveHmacKeyAsync(newPassword);
    }

    /**
     * Must run before the regeneration request changes the session salts and before deriveNewKeys
     * removes the stored keys.
     */
    private void keepOldCrypto() {
        oldEncryptionKey = keyStorage.getKey(KeyStorage.KeyType.ENCRIPTION);
        oldHmacKey = keyStorage.getKey(KeyStorage.KeyType.HMAC);
        oldBase64Salt = SessionStorage.getInstance().getBase64Salt();
        oldBase64HmacSalt = SessionStorage.getInstance().getBase64HmacSalt();
    }

    /**
     * Collects groups, hosts, port-forwarding rules, snippets and tags, in that order. SSH keys
     * and identities are added only when identity sync is on. The request carries SHA-256 hashes
     * of both passwords rather than the passwords themselves, plus the salts held by the session's
     * API key. Gson turns the whole request into one JSON body.
     */
    private void sendChangePassword() {
        List<Object> objects = new ArrayList<>();
        AdapterRegistry registry = AdapterRegistry.getInstance();
        addObjects(objects, registry.getGroupDBAdapter(), new ChangePasswordConverters.GroupConverter());
        addObjects(objects, registry.getHostsDBAdapter(), new ChangePasswordConverters.HostConverter());
        addObjects(objects, registry.getPFRulesDBAdapter(), new ChangePasswordConverters.RuleConverter(registry.getHostsDBAdapter()));
        addObjects(objects, registry.getSnippetDBAdapter(), new ChangePasswordConverters.SnippetConverter());
        addObjects(objects, registry.getTagDBAdapter(), new ChangePasswordConverters.TagConverter());
        if (SyncServiceHelper.isIdentitySynced()) {
            addObjects(objects, registry.getSshKeyDBAdapter(), new ChangePasswordConverters.SshKeyConverter());
            addObjects(objects, registry.getIdentityDBAdapter(), new ChangePasswordConverters.IdentityConverter());
        }
        ApiKey apiKey = SessionStorage.getInstance().getApiKey();
        ChangePasswordModel model = new ChangePasswordModel(EncryptionUtils.sha256(newPassword),
                EncryptionUtils.sha256(oldPassword), objects, apiKey.getBase64Salt(), apiKey.getBase64HMacSalt());
        syncServiceHelper.changePassword(new Gson().toJson(model));
    }

    /**
     * Adds every object already on the server, its secret fields encrypted with the new keys.
     */
    private <T extends DatabaseModel & SyncableModel> void addObjects(List<Object> objects,
            DbAdapterAbstract<T> adapter, ApiAdapterAbstract.ConverterToApi<T, ?> converter) {
        EncryptedFieldsProcessor processor = new EncryptedFieldsProcessor(new BugReportingEncryptor());
        for (T item : adapter.getItemListWhichNotDeleted()) {
            // Items whose id on server is still -1 were never uploaded, so they are left out.
            // Deleted items are already excluded by the adapter query.
            if (item.getIdOnServer() != -1) {
                Object apiModel = converter.toApiModel(item);
                objects.add(processor.encryptFields(apiModel, apiModel.getClass()));
            }
        }
    }

    /**
     * Puts the snapshot back, with the salts going into the session and the keys into key storage.
     * The session's encryption and HMAC key values are then cleared.
     */
    private void restoreOldCrypto() {
        SessionStorage.getInstance().setBase64Salt(oldBase64Salt).setBase64HmacSalt(oldBase64HmacSalt);
        keyStorage.saveKeyValue(KeyStorage.KeyType.ENCRIPTION, oldEncryptionKey);
        keyStorage.saveKeyValue(KeyStorage.KeyType.HMAC, oldHmacKey);
        SessionStorage.getInstance().setEncryptionKey(null).setHmacKey(null);
    }

    /**
     * Shared end of both failure paths. The form is not cleared, so the typed values stay for
     * another try.
     */
    private void onChangeFailed() {
        progressDialog.dismiss();
        Toast.makeText(this, R.string.password_change_failed, Toast.LENGTH_LONG).show();
    }
}
