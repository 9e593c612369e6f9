/*
 * Adds, imports or edits a stored SSH key, depending on the intent action "new", "import" or
 * "edit". For import and edit, fields are filled from a parcelled SshKeyDBModel, the passphrase
 * row is shown only for encrypted private keys, and detectKeyInfo fills in size, fingerprint and
 * any missing public key. Saving validates title and private key, asks before reusing an existing
 * title, checks the private key with JSch, and then posts or puts the model through the API
 * adapter. After that it broadcasts a refresh, returns the model as the result, finishes and
 * starts a full sync. Export menu items hand either the stored record or a model built from the
 * fields to KeyExporter.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.keyformat.KeyExporter;
import com.server.auditor.ssh.client.keymanager.keyformat.SshKeyInfo;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.RepeatDialog;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SshKeyManagerChangeActivity extends SshBaseFragmentActivity {

    private MaterialEditText titleInput;
    private EditText publicKeyInput;
    private MaterialEditText privateKeyInput;
    private EditText passphraseInput;
    private LinearLayout passphraseLayout;

    private TextView keySizeText;
    private TextView fingerprintText;

    /**
     * Stays 0 unless action "edit" supplies "idOfKeyOfDataBase". getKeyForExport and
     * syncKeyToServer look up the stored key with this id.
     */
    private int localKeyId;

    private SshKeyDBAdapter keyDbAdapter;
    private SshKeyApiAdapter keyApiAdapter;

    /**
     * Read once from the intent, it drives the title, the menu, the duplicate-title check and the
     * sync path. Any other value, or null, falls through to the defaults.
     */
    private String action;
    /**
     * Set only for "edit". saveKey compares it with the current title to skip the duplicate check
     * when the title is unchanged.
     */
    private String originalLabel;
    private MaterialEditTextValidator titleValidator;
    private MaterialEditTextValidator keyValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContentLayout(R.layout.ssh_add_public_key_dialog);

        // Remains the title for any action other than edit, import or new.
        String actionBarTitle = getString(R.string.add_new_key_title);

        Intent intent = getIntent();
        action = intent.getAction();

        titleInput = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyInput = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyInput = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseInput = (EditText) findViewById(R.id.editForPassPhrase);
        passphraseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The empty override skips the view's default initialization of accessibility events for
        // the passphrase field.
        passphraseInput.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        });
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        // Edit and import share the edit title. New hides the block holding key size and
        // fingerprint, since no key has been parsed yet.
        if ("edit".equals(action) || "import".equals(action)) {
            actionBarTitle = getResources().getString(R.string.edit_key_title);
        } else if ("new".equals(action)) {
            actionBarTitle = getResources().getString(R.string.add_new_key_title);
            findViewById(R.id.additionalKeyDetailsLayout).setVisibility(View.GONE);
        }

        setupToolbar(actionBarTitle);

        // Adapters are loaded only when populateFromIntent returns true. When edit or import
        // arrives without the "ssh_key_extra" parcel, the adapters and validators stay unset.
        if (populateFromIntent(intent)) {
            loadAdapters();
        }
    }

    private void loadAdapters() {
        keyDbAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
        keyApiAdapter = AdapterRegistry.getInstance().getSshKeyApiAdapter();
    }

    private boolean populateFromIntent(Intent intent) {
        // Looks up the same view ids as onCreate, so these fields point to the same views, now
        // with a transformation method that masks the passphrase.
        titleInput = (MaterialEditText) findViewById(R.id.editForTitleOfPublicKey);
        publicKeyInput = (EditText) findViewById(R.id.editForPublicKey);
        privateKeyInput = (MaterialEditText) findViewById(R.id.editForPrivateKey);
        passphraseInput = (EditText) findViewById(R.id.editForPassPhrase);
        passphraseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passphraseInput.setTransformationMethod(new PasswordTransformationMethod());
        passphraseLayout = (LinearLayout) findViewById(R.id.passphrase_layout);
        keySizeText = (TextView) findViewById(R.id.key_size_text);
        fingerprintText = (TextView) findViewById(R.id.fingerprint_text);

        if ("edit".equals(action) || "import".equals(action)) {
            SshKeyDBModel sshKeyDBModel = intent.getParcelableExtra("ssh_key_extra");

            if (sshKeyDBModel == null) {
                return false;
            }

            String privateKey = sshKeyDBModel.getPrivateKey();
            // The passphrase row is decided only when a private key is present; otherwise it keeps
            // its layout default.
            if (!TextUtils.isEmpty(privateKey)) {
                updatePassphraseVisibility(privateKey.getBytes());
            }
            titleInput.setText(sshKeyDBModel.getLabel());
            publicKeyInput.setText(sshKeyDBModel.getPublicKey());
            privateKeyInput.setText(privateKey);
            passphraseInput.setText(sshKeyDBModel.getPassphrase());

            // Import leaves localKeyId at 0 and originalLabel null, so saving treats it like a new
            // key.
            if ("edit".equals(action)) {
                localKeyId = intent.getIntExtra("idOfKeyOfDataBase", 0);
                originalLabel = sshKeyDBModel.getLabel();
            }

            // Must follow the setText calls above, because it reads the key material back from the
            // fields.
            detectKeyInfo();
        }

        initValidators();
        return true;
    }

    private void updatePassphraseVisibility(byte[] privateKey) {
        try {
            // Loads with no public key just to learn whether the private key is encrypted. A parse
            // failure is logged and the row's visibility is left unchanged.
            KeyPair keyPair = KeyPair.load(new JSch(), privateKey, null);
            if (keyPair.isEncrypted()) {
                if (passphraseLayout.getVisibility() != View.VISIBLE)
                    passphraseLayout.setVisibility(View.VISIBLE);
            } else {
                passphraseLayout.setVisibility(View.GONE);
            }
        } catch (JSchException e) {
            Crashlytics.logException(e);
        }
    }

    private void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initValidators() {
        titleValidator = new MaterialEditTextValidator(titleInput);
        keyValidator = new MaterialEditTextValidator(privateKeyInput);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // New and import get the create menu; edit, and any other action, get the change menu with
        // its export entries.
        if ("new".equals(action) || "import".equals(action)) {
            getMenuInflater().inflate(R.menu.create_key_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.change_key_manager, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Title and private key are validated before any item is handled. If either is empty, the
        // item falls through to super, so up navigation still works.
        if (validateInputs()) {
            switch (item.getItemId()) {
            case R.id.save_key:
                saveKey(
                        titleInput.getText().toString(),
                        publicKeyInput.getText().toString(),
                        privateKeyInput.getText().toString(),
                        passphraseInput.getText().toString()
                );
                return true;
            case R.id.export_to_host:
                // Only the host export receives localKeyId along with the key.
                KeyExporter.startKeyActivity(this, getKeyForExport(), localKeyId);
                trackExportToHost();
                return true;
            case R.id.export_to_file:
                KeyExporter.uploadKey(this, getKeyForExport());
                trackExportToFile();
                return true;
            case R.id.export_via_email:
                KeyExporter.exportKey(this, getKeyForExport());
                trackExportToEmail();
                return true;
            default:
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void trackExportToEmail() {
        // The three trackers share a category and action, and differ only in label.
        String action = "Export Via App";
        String label = "to Email";
        AnalyticsTracker.getInstance().sendEvent("Export Keys", action, label, 0L);
    }

    private void trackExportToFile() {
        String action = "Export Via App";
        String label = "to File";
        AnalyticsTracker.getInstance().sendEvent("Export Keys", action, label, 0L);
    }

    private void trackExportToHost() {
        String action = "Export Via App";
        String label = "to Host";
        AnalyticsTracker.getInstance().sendEvent("Export Keys", action, label, 0L);
    }

    private SshKeyDBModel getKeyForExport() {
        // For edit, the stored record is exported, not any unsaved changes in the fields. When no
        // stored key matches localKeyId, a model is built from the current field text, in
        // constructor order label, passphrase, private key, public key.
        SshKeyDBModel sshKeyDBModel = keyDbAdapter.getItemByLocalId(localKeyId);
        if (sshKeyDBModel == null)
            sshKeyDBModel = new SshKeyDBModel(
                    titleInput.getText().toString(),
                    passphraseInput.getText().toString(),
                    privateKeyInput.getText().toString(),
                    publicKeyInput.getText().toString()
            );
        return sshKeyDBModel;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends one screen name per action; unknown actions send none.
        if ("edit".equals(action)) {
            AnalyticsTracker.getInstance().sendScreen(getResources().getString(R.string.edit_key_title));
        } else if ("import".equals(action)) {
            AnalyticsTracker.getInstance().sendScreen(getResources().getString(R.string.import_key));
        } else if ("new".equals(action)) {
            AnalyticsTracker.getInstance().sendScreen(getResources().getString(R.string.add_new_key_title));
        }
    }

    private boolean validateInputs() {
        Validator<String> emptyValidator = new Validator<String>() {
            @Override
            public boolean isValid(String s) {
                return !TextUtils.isEmpty(s);
            }
        };

        // Both validators run, without short-circuiting, so both fields show their errors at once.
        boolean isTitleValid = titleValidator.validateResource(R.string.required_field, emptyValidator);
        boolean isKeyValid = keyValidator.validateResource(R.string.required_field, emptyValidator);
        return isTitleValid && isKeyValid;
    }

    private void saveKey(final String label, String publicKey, String privateKey, final String passphrase) {
        // The title is checked for duplicates only when it is new to this record. For example,
        // renaming "work" to "home" when "home" exists shows RepeatDialog, while saving "work"
        // unchanged skips the check.
        if (action.equals("new") || action.equals("import") || (action.equals("edit") && !originalLabel.equals(label))) {
            if (keyDbAdapter.isSshKeyExists(label)) {
                RepeatDialog.showRepeatDialog(SshKeyManagerChangeActivity.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                persistKey(label, publicKey, privateKey, passphrase);
                            }
                        });
            } else {
                persistKey(label, publicKey, privateKey, passphrase);
            }
        } else {
            persistKey(label, publicKey, privateKey, passphrase);
        }
    }

    private void persistKey(String label, String publicKey, String privateKey, String passphrase) {
        // An empty public key field is passed on as a one-byte array instead of an empty one.
        final byte[] publicKeyBytes = TextUtils.isEmpty(publicKey) ? new byte[1] : publicKey.getBytes();
        // Validation goes through keyValidator, which wraps privateKeyInput. On failure it reports
        // error_invalid_key there, and nothing is saved or sent.
        if (isPrivateKeyValid(passphrase, publicKeyBytes)) {
            SshKeyDBModel keyDBModel = new SshKeyDBModel(label, passphrase, privateKey, publicKey);
            // Local time in the pattern year-month-day hour:minute:second. The same string is
            // passed to syncKeyToServer for the edit path.
            String date = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
            ).format(new Date());
            keyDBModel.setDateTime(date);

            syncKeyToServer(keyDBModel, date);

            Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Reuses the launching intent as the result, adding the saved model under "extra_key".
            Intent result = getIntent();
            result.putExtra("extra_key", keyDBModel);
            setResult(RESULT_OK, result);
            finish();

            // Runs after finish, since finish does not stop the rest of this method.
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        }
    }

    private void syncKeyToServer(SshKeyDBModel sshKeyDBModel, String date) {
        // New and import are both posted, but only new is tracked, and under the "from Clipboard"
        // label.
        if (action.equals("new") || action.equals("import")) {
            keyApiAdapter.postItem(sshKeyDBModel);

            if ("new".equals(action)) {
                trackKeyImported();
            }
        } else if (action.equals("edit")) {
            // Copies the local id, server id and updated-at time from the stored record, so the
            // put targets that same record. This requires a stored key to exist for localKeyId.
            SshKeyDBModel oldSshKeyDBModel = keyDbAdapter.getItemByLocalId(localKeyId);

            sshKeyDBModel.setIdInDatabase(localKeyId);
            sshKeyDBModel.setIdOnServer(oldSshKeyDBModel.getIdOnServer());
            sshKeyDBModel.setDateTime(date);
            sshKeyDBModel.setUpdatedAtTime(oldSshKeyDBModel.getUpdatedAtTime());

            keyApiAdapter.putItem(sshKeyDBModel);
        }
    }

    private boolean isPrivateKeyValid(final String passphrase, final byte[] publicKeyBytes) {
        return keyValidator.validateResource(R.string.error_invalid_key, new Validator<String>() {
            @Override
            public boolean isValid(String privateKey) {
                // A key counts as valid when JSch accepts it as an identity together with the
                // public key bytes and passphrase. Any exception marks it invalid.
                JSch jsch = new JSch();

                try {
                    jsch.addIdentity(getString(R.string.current_keys),
                            privateKey.getBytes(), publicKeyBytes, passphrase.getBytes()
                    );
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
                return true;
            }
        });
    }

    private void trackKeyImported() {
        String category = "Keychain";
        String action = "Key Imported";
        String label = "from Clipboard";
        AnalyticsTracker.getInstance().sendEvent(category, action, label, 0L);
    }

    private void detectKeyInfo() {
        String privateKey = privateKeyInput.getText().toString();
        String passphrase = passphraseInput.getText().toString();

        String publicKey = publicKeyInput.getText().toString();
        SshKeyInfo info = new SshKeyInfo(
                privateKey,
                passphrase,
                publicKey
        );

        try {
            // If parsing throws IOException, the public key is still tried on its own. If that
            // also fails, both info rows are hidden and nothing more is shown.
            info.parse();
            info.getPublicKey();
        } catch (IOException ignored) {
            // Parsing failed; still try to obtain the public key
            try {
                info.getPublicKey();
            } catch (Exception ex) {
                ex.printStackTrace();
                hideKeyInfoLayouts();
                return;
            }
        }

        try {
            int keySize = info.getKeySize();
            // A size of -1 means it could not be worked out. The exception sends control to the
            // catch below, which hides the rows.
            if (keySize != -1) {
                keySizeText.setText(String.valueOf(keySize));
            } else {
                throw new IllegalArgumentException("Can not calculate key size");
            }
            fingerprintText.setText(info.getFingerprint());

            // Fills the public key only when the field is empty, so text already in the field is
            // kept.
            if (TextUtils.isEmpty(publicKeyInput.getText()))
                publicKeyInput.setText(info.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            hideKeyInfoLayouts();
        }
    }

    private void hideKeyInfoLayouts() {
        // Hides only the fingerprint and key size rows; the other fields stay visible.
        findViewById(R.id.fingerprintLayout).setVisibility(View.GONE);
        findViewById(R.id.keySizeLayout).setVisibility(View.GONE);
    }
}
