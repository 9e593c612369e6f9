/*
 * Builds a keyboard diagnostic screen that records raw key events and sends them as a plain-text
 * report. While the pressed-keys field has focus, dispatchKeyEvent hands every event to
 * handleKeyEvent, which logs each key-down's details into testLog and shows a readable combination
 * in that field. The add button appends the current application, combination and visualized keys
 * to testLog as a test case and lists them on screen. The send menu item calls sendResultsEmail,
 * which appends unsaved inputs, passes testLog to a send intent and closes the screen.
 */
package com.server.auditor.ssh.client.help;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.util.Date;

public class KeyboardActivity extends SshBaseFragmentActivity {

    private ImageButton clearButton, addButton;
    private View buttonsLayout;
    private TextView comboTextView;
    private EditText applicationInput, combinationInput, pressedKeysInput;

    /**
     * Holds the whole report for the activity's life: device info first, then key events and test
     * cases in the order they happen. It is only read when sending and is never cleared.
     */
    private StringBuilder testLog = new StringBuilder();
    /**
     * Hash of the last logged key-down description, used to drop an event whose details exactly
     * match the one before it; 0 means nothing has been logged yet.
     */
    private int lastEventHash = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContentLayout(R.layout.keyboard_issue_fragment);
        setupToolbar();

        buttonsLayout = findViewById(R.id.LinlayButtons);
        comboTextView = (TextView) findViewById(R.id.textViewCombo);

        // The add and clear buttons stay hidden until the pressed-keys field has text; the
        // TextWatcher below toggles them.
        buttonsLayout.setVisibility(View.GONE);
        addButton = (ImageButton) buttonsLayout.findViewById(R.id.imageButtonAdd);
        clearButton = (ImageButton) buttonsLayout.findViewById(R.id.imageButtonClear);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides the buttons again.
                pressedKeysInput.getText().clear();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testLog.append("\n\n\\* !!! TestCase Added !!! *\\\n");
                // The three inputs are read here before being cleared below, so the order of these
                // steps matters.
                testLog.append(applicationInput.getText().toString()).append("\n").append(combinationInput.getText().toString()).append("\n")
                        .append(pressedKeysInput.getText().toString()).append("\n\n");

                comboTextView.setText(comboTextView.getText() + "\n" + combinationInput.getText().toString() + " -> "
                        + pressedKeysInput.getText().toString() + " in app " + applicationInput.getText().toString());

                // Clearing the pressed-keys text hides the buttons through the watcher, ready for
                // the next test case.
                pressedKeysInput.getText().clear();
                combinationInput.getText().clear();
                applicationInput.getText().clear();
            }
        });

        // The click listeners above are registered before these fields are assigned; this works
        // because the fields are only read when a button is clicked, after onCreate has finished.
        applicationInput = (EditText) findViewById(R.id.editTextApplication);
        combinationInput = (EditText) findViewById(R.id.editTextCombination);
        pressedKeysInput = (EditText) findViewById(R.id.editTextPressedKeys);

        // TYPE_NULL keeps the field from taking normal text input, so its text comes only from the
        // setText calls in handleKeyEvent.
        pressedKeysInput.setInputType(InputType.TYPE_NULL);

        pressedKeysInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Input type is forced back to TYPE_NULL before every change.
                pressedKeysInput.setInputType(InputType.TYPE_NULL);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(pressedKeysInput.getText().toString())) {
                    buttonsLayout.setVisibility(View.GONE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Device info is appended last in onCreate but is still the first thing in testLog, so it
        // heads the report.
        testLog.append(buildDeviceInfo());
    }

    /**
     * Appends whatever is still typed in the application and combination fields, then sends
     * testLog as the body of an ACTION_SEND text intent. Empty fields are skipped.
     */
    private void sendResultsEmail() {
        if (!TextUtils.isEmpty(applicationInput.getText().toString()))
            testLog.append("\n").append("Application: ").append(applicationInput.getText().toString()).append("\n");

        if (!TextUtils.isEmpty(combinationInput.getText().toString()))
            testLog.append("Combination: ").append(combinationInput.getText().toString()).append("\n");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("text/plain");

        ApiKey currentUser = SessionStorage.getInstance().getApiKey();
        // The subject carries the session username only when an API key with a non-empty username
        // exists; otherwise a fixed subject is used.
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUsername())) {
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format("SshApp Keyboard Test Results from %s", currentUser.getUsername()));
        } else {
            intent.putExtra(Intent.EXTRA_SUBJECT, "SshApp Keyboard Test Results");
        }

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@sshapp.example"});
        intent.putExtra(Intent.EXTRA_TEXT, testLog.toString());
        startActivity(intent);
        // The activity closes right after the send intent starts, so testLog, which lives only in
        // this instance, is discarded.
        finish();
    }


    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.keyboard_issue);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns the report header: current date, model, board and Android codename, release and SDK
     * level, one value per line.
     */
    private String buildDeviceInfo() {
        final StringBuilder sb = new StringBuilder();

        sb.append("Date: ").append(new Date().toString()).append("\n");
        sb.append("Device Model: ").append(Build.MODEL).append("\n");
        sb.append("Device Board: ").append(Build.BOARD).append("\n");
        sb.append("Android Version: ").append(Build.VERSION.CODENAME).append(" ").append(Build.VERSION.RELEASE)
                .append(" (sdk:").append(Build.VERSION.SDK_INT).append(")").append("\n");
       
        return sb.toString();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // pressedKeysInput is null until onCreate looks it up, so early events fall through to the
        // default dispatch.
        if (pressedKeysInput != null && pressedKeysInput.isFocused()) {
             // While the field has focus, every event is consumed here, key-up included, and the
             // normal view dispatch is skipped.
             return handleKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Handles only ACTION_DOWN events and always returns true, so no key reaches other handlers
     * while the field has focus.
     */
    @SuppressLint("NewApi")
    private boolean handleKeyEvent(KeyEvent event) {
        int keyCode;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            final StringBuilder sb = new StringBuilder();

            sb.append("\n\\* onKey event *\\\n");
            sb.append("Key Code: ").append(event.getKeyCode()).append("\n");
            sb.append("Action: ").append(event.getAction()).append("\n");
            sb.append("Meta State: ").append(event.getMetaState()).append("\n");
            sb.append("Flags: ").append(event.getFlags()).append("\n");

            // Source and device keyboard type are read only above SDK 9. Any exception, such as
            // one from a missing device, just prints a stack trace, and the rest of the entry is
            // still logged.
            if (Build.VERSION.SDK_INT > 9) {
                try {
                    sb.append("Source: ").append(event.getSource()).append("\n");
                    sb.append("Keyboard Type: ").append(event.getDevice().getKeyboardType()).append("\n");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
              
            // The description holds the key code, action, meta state, flags and source, but no
            // repeat count or time. Pressing the same key twice with the same modifiers therefore
            // yields an identical hash, and the second press is dropped without being logged or
            // shown.
            if (lastEventHash == sb.toString().hashCode())
                return true;
            lastEventHash = sb.toString().hashCode();

            AppLogger.log("onKey", sb.toString());
         
            String combination = "";
            keyCode = event.getKeyCode();

            // A key with no display label gives char 0; toChars yields a single NUL character,
            // which trim removes, so ch ends up empty below.
            char[] chars = Character.toChars(event.getDisplayLabel());

            // Prefixes are added in a fixed order: NumLock, CapsLock, Alt, Ctrl, Fn, Shift. For
            // example, Ctrl and Shift held with a key labelled A gives "Ctrl + Shift + A".
            if (isNumLockOn(event))
                combination += "NumLock: ";

            if (isCapsLockOn(event))
                combination += "CapsLock: ";

            if (event.isAltPressed())
                combination += "Alt + ";

            if (isCtrlPressed(event)) {
                combination += "Ctrl + ";
            }

            if (isFnPressed(event))
                combination += "Fn: ";

            if (event.isShiftPressed())
                combination += "Shift + ";

            String ch = String.valueOf(chars).trim();

            if (TextUtils.isEmpty(ch)) {
                // Lock and modifier keys show only the modifier prefix, other keys append their key code
                if (keyCode != 143 && keyCode != 115 && keyCode != 57 && keyCode != 58 && keyCode != 113
                        && keyCode != 114 && keyCode != 119 && keyCode != 59 && keyCode != 60) {
                    combination += keyCode;
                    pressedKeysInput.setText(combination);
                }else {
                    pressedKeysInput.setText(combination);
                }
            }else {
                 // The untrimmed label is appended here, while the trimmed copy only decides which
                 // branch runs.
                 combination += String.valueOf(chars);
                 pressedKeysInput.setText(combination);
            }


            // The visualized text is logged with the raw event details, so each report entry pairs
            // the event with what the user saw.
            sb.append("Visualization - ").append(pressedKeysInput.getText().toString()).append("\n");
            testLog.append(sb);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.keyboard_issue_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.send:
                sendResultsEmail();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

	/**
	 * Returning false means no key combination on this screen is treated as a menu shortcut, so
	 * keys stay available for testing.
	 */
	@Override
	protected boolean onKeyShortcut(int keyCode) {
		return false;
	}

    /**
     * Each of these helpers tests one bit of the event's meta state, so several can be true for
     * the same event.
     */
    private boolean isCapsLockOn(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0);
    }

    private boolean isNumLockOn(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_NUM_LOCK_ON) != 0);
    }

    private boolean isFnPressed(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_FUNCTION_ON) != 0);
    }

    private boolean isCtrlPressed(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0);
    }
}
