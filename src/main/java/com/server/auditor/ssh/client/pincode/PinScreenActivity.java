package com.server.auditor.ssh.client.pincode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;

/**
 * Sets a new PIN (entered twice, kept as its SHA-256 in "pin_screen_intent_code") or locks the app
 * until the stored PIN or lock pattern ("pin_screen_lock_code") is given. A locked screen cannot be
 * left with Back: the app goes to the background instead.
 */
public class PinScreenActivity extends AppCompatActivity {

    public static final String ACTION_SET_CODE = "pin_screen_action_set_code";
    public static final String ACTION_CHECK_CODE = "pin_screen_action_check_code";
    public static final String ACTION_CHECK_LOCK_PATTERN = "pin_screen_action_check_lock_pattern";
    private static final int REQUEST_COMPARE_PATTERN = 1;

    private SharedPreferences preferences;
    private TextView prompt;
    private EditText input;
    private String firstCode;
    private boolean patternRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (ACTION_CHECK_LOCK_PATTERN.equals(getIntent().getAction())) {
            return;
        }
        setContentView(R.layout.pin_screen_layout);
        prompt = (TextView) findViewById(R.id.pin_prompt);
        input = (EditText) findViewById(R.id.pin_input);
        prompt.setText(ACTION_SET_CODE.equals(getIntent().getAction()) ? R.string.pin_enter_new : R.string.pin_enter);
        findViewById(R.id.pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeEntered(input.getText().toString());
                input.setText("");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ACTION_CHECK_LOCK_PATTERN.equals(getIntent().getAction()) && !patternRequested) {
            patternRequested = true;
            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LockPatternActivity.class);
            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, preferences.getString("pin_screen_lock_code", "").toCharArray());
            startActivityForResult(intent, REQUEST_COMPARE_PATTERN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMPARE_PATTERN) {
            patternRequested = false;
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    private void onCodeEntered(String code) {
        if (code.isEmpty()) {
            return;
        }
        if (ACTION_SET_CODE.equals(getIntent().getAction())) {
            if (firstCode == null) {
                firstCode = code;
                prompt.setText(R.string.pin_confirm);
            } else if (firstCode.equals(code)) {
                preferences.edit().putString("pin_screen_intent_code", EncryptionUtils.sha256(code)).apply();
                setResult(RESULT_OK);
                finish();
            } else {
                firstCode = null;
                prompt.setText(R.string.pin_mismatch);
            }
        } else if (EncryptionUtils.sha256(code).equals(preferences.getString("pin_screen_intent_code", ""))) {
            setResult(RESULT_OK);
            finish();
        } else {
            prompt.setText(R.string.pin_wrong);
        }
    }

    @Override
    public void onBackPressed() {
        if (ACTION_SET_CODE.equals(getIntent().getAction())) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
