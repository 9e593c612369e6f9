/*
 * Lets the user choose an SSH key type and size, enter a title and an optional passphrase, and
 * then runs a background SaveGeneratedKeyTask. The popup-menu listeners write the shared keyType
 * and keySize fields and call refreshKeySummary to redraw the type and size rows. When the user
 * taps generate, the title is checked for emptiness and duplicates, the passphrase is captured
 * into a field, and the task is started with those values. The progress dialog is shown while the
 * task runs. Whether it is still showing when the task ends decides if the activity sets a result
 * and closes.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmenex.terminal.transport.ssh.keys.KeyType;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.util.PopupMenuHelper;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.dialog.RepeatDialog;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.Locale;

public class SshKeyGenActivity extends SshBaseFragmentActivity {

    /**
     * Created once in onCreate and reused. Its showing state also tells the task callbacks whether
     * to set a result and finish.
     */
    private ProgressDialog progressDialog;
    private MaterialEditText titleInput;
    private EditText passphraseInput;

    /**
     * Snapshot of the passphrase field taken when generation starts. The task receives this value,
     * and the analytics event later checks whether it was empty.
     */
    private String passphrase;
    private CheckBox savePassphraseCheckBox;
    private MaterialEditTextValidator titleValidator;
    /**
     * Holds the most recently started task and stays set after it ends, so isGenerationRunning
     * checks the task's status rather than only whether the field is set.
     */
    private SaveGeneratedKeyTask keyGenTask;

    /**
     * The screen opens with RSA at 1024 bits. The meaning of keySize depends on keyType: RSA
     * offers 1024, 2048 or 4096, ECDSA offers 256, 384 or 521, and DSA is held at 1024.
     */
    private KeyType keyType = KeyType.RSA;
    private int keySize = 1024;
    private PopupMenuHelper popupHelper;

    private TextView keyTypeValue;
    private TextView keyTypeLabel;

    private TextView keySizeValue;
    private TextView keySizeLabel;
    private RelativeLayout keySizeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContentLayout(R.layout.ssh_key_gen_layout);

        setupToolbar();

        initPassphraseField();

        initShowPassphraseCheckBox();

        initKeyViews();

        // Must run after initPassphraseField, which assigns titleInput, the field this validator
        // wraps.
        initValidators();

        progressDialog = new ProgressDialog(this);
        // Read only when the task is created, so toggling it during a running generation does not
        // affect that run.
        savePassphraseCheckBox = (CheckBox) findViewById(R.id.check_box_save_passphrase);
    }

    private void initShowPassphraseCheckBox() {
        CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.check_box_show_passphrase);
        // When the layout has no show-passphrase box, no listener is attached and the field keeps
        // the masked input type set in initPassphraseField.
        if (showPasswordCheckBox != null) {
            showPasswordCheckBox.setOnCheckedChangeListener(createShowPassphraseListener());
        }
    }

    private void initPassphraseField() {
        passphraseInput = (EditText) findViewById(R.id.generate_passphrase);
        passphraseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password input type and the transformation method together make the field start
        // masked.
        passphraseInput.setTransformationMethod(new PasswordTransformationMethod());
        // The empty override skips the view's default initialization of accessibility events for
        // the passphrase field.
        passphraseInput.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            }
        });
        titleInput = (MaterialEditText) findViewById(R.id.title_gen_key);
    }

    private void initKeyViews() {
        popupHelper = new PopupMenuHelper(this);

        RelativeLayout keyTypeLayout = (RelativeLayout) findViewById(R.id.ssh_key_type_layout);
        keyTypeValue = (TextView) findViewById(R.id.ssh_key_type_value);
        keyTypeLabel = (TextView) findViewById(R.id.ssh_key_type_label);

        keySizeValue = (TextView) findViewById(R.id.ssh_key_size_value);
        keySizeLabel = (TextView) findViewById(R.id.ssh_key_size_label);
        keySizeLayout = (RelativeLayout) findViewById(R.id.ssh_key_size_layout);

        // Only the type row gets a fixed listener here; the size row's listener depends on the
        // current type and is set in refreshKeySummary.
        keyTypeLayout.setOnClickListener(createKeyTypeClickListener());

        // Draws the default type and size before the user has picked anything.
        refreshKeySummary();
    }

    /**
     * Redraws both rows from keyType and keySize, and swaps the size row's click listener to the
     * menu that matches the type. Every menu listener calls this after changing either field.
     */
    private void refreshKeySummary() {
        // Set to visible first so that switching away from DSA brings the size row back; the DSA
        // branch below hides it again.
        keySizeLayout.setVisibility(View.VISIBLE);
        keyTypeValue.setText(keyType.toString());
        keySizeValue.setText(String.valueOf(keySize));

        switch (keyType) {
        case RSA:
            keySizeLayout.setOnClickListener(createRsaSizeClickListener());
            break;
        case DSA:
            // DSA has no size choice: the row is hidden and keySize keeps the 1024 set by the type
            // menu.
            keySizeLayout.setOnClickListener(null);
            keySizeLayout.setVisibility(View.GONE);
            break;
        case ECDSA:
            keySizeLayout.setOnClickListener(createEcdsaSizeClickListener());
            break;
        default:
            break;
        }
    }

    @NonNull
    private View.OnClickListener createKeyTypeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anchored to the label view, and each click builds a fresh menu listener.
                popupHelper.showPopupMenu(R.menu.key_type_popup_menu, keyTypeLabel, createKeyTypeMenuListener());
            }
        };
    }

    @NonNull
    private View.OnClickListener createRsaSizeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupHelper.showPopupMenu(R.menu.rsa_key_size_popup_menu, keySizeLabel, createRsaSizeMenuListener());
            }
        };
    }

    @NonNull
    private View.OnClickListener createEcdsaSizeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupHelper.showPopupMenu(R.menu.ecdsa_key_size_popup_menu, keySizeLabel, createEcdsaSizeMenuListener());
            }
        };
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createKeyTypeMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Choosing a type also resets the size to that type's first option, so a size
                // never carries over between types. For example, RSA at 4096 followed by picking
                // ECDSA gives ECDSA at 256.
                switch (item.getItemId()) {
                case R.id.rsa_key_type:
                    keyType = KeyType.RSA;
                    keySize = 1024;
                    break;
                case R.id.dsa_key_type:
                    keyType = KeyType.DSA;
                    keySize = 1024;
                    break;
                case R.id.ecdsa_key_type:
                    keyType = KeyType.ECDSA;
                    keySize = 256;
                    break;
                // An unknown item leaves type and size unchanged, but the summary is still redrawn
                // and the click is consumed.
                default:
                    break;
                }

                refreshKeySummary();

                return true;
            }
        };
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createRsaSizeMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Changes only the size; the type stays RSA. The ECDSA menu below follows the same
                // pattern.
                switch (item.getItemId()) {
                case R.id.rsa_key_size_1024:
                    keySize = 1024;
                    break;
                case R.id.rsa_key_size_2048:
                    keySize = 2048;
                    break;
                case R.id.rsa_key_size_4096:
                    keySize = 4096;
                    break;
                default:
                    break;
                }

                refreshKeySummary();
                return true;
            }
        };
    }

    @NonNull
    private PopupMenu.OnMenuItemClickListener createEcdsaSizeMenuListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                case R.id.ecdsa_key_size_256:
                    keySize = 256;
                    break;
                case R.id.ecdsa_key_size_384:
                    keySize = 384;
                    break;
                case R.id.ecdsa_key_size_521:
                    keySize = 521;
                    break;
                default:
                    break;
                }

                refreshKeySummary();
                return true;
            }
        };
    }

    @NonNull
    protected CompoundButton.OnCheckedChangeListener createShowPassphraseListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Save current selection index
                int selectionIndex = passphraseInput.getSelectionEnd();
                // Changing the input type can move the cursor, which is why the index is saved
                // before and restored after. The visible-password variation shows plain text, and
                // the password variation masks it again.
                if (isChecked) {
                    passphraseInput.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    );
                } else {
                    passphraseInput.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    );
                }
                // Restore selection index
                passphraseInput.setSelection(selectionIndex);
            }
        };
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.key_generator);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initValidators() {
        titleValidator = new MaterialEditTextValidator(titleInput);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sends the screen view on every start, including returns from the background.
        AnalyticsTracker.getInstance().sendScreen(getString(R.string.key_generator));
        // onStop dismisses the dialog while the task keeps running, so it is shown again here if
        // generation is still in progress.
        if (isGenerationRunning()) {
            progressDialog.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After this dismissal, a task that finishes while the activity is stopped finds no
        // showing dialog, so its callbacks skip setResult and finish.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generate_key_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.generate:
            // On an empty title, the validator marks the field and nothing else happens, but the
            // menu click is still consumed.
            if (isTitleValid()) {
                SshKeyDBAdapter sshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
                // If a key with this title already exists, RepeatDialog is shown with a listener
                // that generates anyway; otherwise generation starts at once.
                if (sshKeyDBAdapter.isSshKeyExists(titleInput.getText().toString())) {
                    RepeatDialog.showRepeatDialog(this, createDialogConfirmListener());
                } else {
                    tryGenerateKey();
                }
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @NonNull
    protected DialogInterface.OnClickListener createDialogConfirmListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The confirm path also goes through tryGenerateKey, so a task that is still
                // running blocks a second start.
                tryGenerateKey();
            }
        };
    }

    private boolean isTitleValid() {
        return titleValidator.validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String value) {
                // Only emptiness is rejected, and required_field is the error shown on the title
                // field.
                return !TextUtils.isEmpty(value);
            }
        });
    }

    private void tryGenerateKey() {
        // A second request while a task runs only shows a toast; the running task is left alone.
        if (isGenerationRunning()) {
            Toast.makeText(this, getString(R.string.toast_alreay_generate), Toast.LENGTH_LONG).show();
        } else {
            startKeyGeneration();
        }
    }

    private void startKeyGeneration() {
        // Must be captured before createKeyGenTask, which passes this field rather than reading
        // the input. sendKeyGeneratedAnalytics reads the same snapshot later.
        passphrase = passphraseInput.getText().toString();
        keyGenTask = createKeyGenTask(titleInput.getText().toString());
        // Runs on the thread-pool executor rather than the serial executor used by a plain
        // execute().
        keyGenTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NonNull
    private SaveGeneratedKeyTask createKeyGenTask(String label) {
        // The task receives title, passphrase, size, type and the save-passphrase flag as they are
        // at this moment, so later changes in the UI don't alter the run.
        return new SaveGeneratedKeyTask(label, passphrase, keySize, keyType, savePassphraseCheckBox.isChecked()) {
            @Override
            protected void onPostExecute(Void phone) {
                onResult(phone);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the UI thread before the background work begins. showProgressDialog
                // makes it non-cancelable, so the user cannot dismiss it by tapping.
                showProgressDialog();
            }

            protected void onResult(Void phone) {
                // Closes with RESULT_OK only while the dialog is showing. If the activity was
                // stopped meanwhile, it stays open and just receives the broadcast below.
                if (isProgressDialogShowing()) {
                    progressDialog.cancel();
                    setResult(Activity.RESULT_OK);
                    sendKeyGeneratedAnalytics();
                    finish();
                }
                // Sent whether or not the activity finishes, so receivers registered for this
                // action are told the stored keys changed.
                Intent intent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
                LocalBroadcastManager.getInstance(SshKeyGenActivity.this).sendBroadcast(intent);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Mirrors onResult with RESULT_CANCELED, and the failure toast is shown in both
                // cases.
                if (isProgressDialogShowing()) {
                    progressDialog.cancel();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                Toast.makeText(SshKeyGenActivity.this, R.string.key_generation_has_been_failed, Toast.LENGTH_LONG).show();
            }
        };
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private void sendKeyGeneratedAnalytics() {
        String usePassphraseParam = "";
        // For example, an empty passphrase with RSA at 2048 gives the label "{without passphrase}
        // {key size = 2048} {type = ...}", ending with the key type's string form. A non-empty
        // passphrase yields "with passphrase".
        if ("".equals(passphrase))
            usePassphraseParam = "out";
        String keyType = String.format(
                Locale.getDefault(),
                "{with%s passphrase} {key size = %d} {type = %s}",
                usePassphraseParam, keySize, this.keyType.toString()
        );
        AnalyticsTracker.getInstance().sendEvent("Keychain", "Key Generated", keyType, 0L);
    }

    private void showProgressDialog() {
        progressDialog.setTitle(getResources().getString(R.string.title_progressdialog_key_gen));
        progressDialog.setMessage(getResources().getString(R.string.progressdialog_key_gen));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private boolean isGenerationRunning() {
        // Requires a running task and a dialog. onStart relies on this check to decide whether to
        // show the dialog again.
        return keyGenTask != null && keyGenTask.getStatus() == android.os.AsyncTask.Status.RUNNING && progressDialog != null;
    }
}
