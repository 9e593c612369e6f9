/*
 * Manages the app-lock settings: a PIN code and a lock pattern that switch each other off, a
 * fingerprint option, a seek bar for the lock delay, and identity sync. initPreferences reads the
 * delay labels, then setupPinCode wires the lock entries and setupSyncIdentities wires the sync
 * entry. Turning a lock on with no stored code launches a setup screen through the IntentLauncher.
 * The host must forward that screen's result to onActivityResult, which stores the pattern or
 * unchecks the box. refreshPinItems shows or hides the fingerprint, change-code and timer entries
 * each time a lock changes.
 */
package com.server.auditor.ssh.client.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.haibison.android.lockpattern.util.Settings;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.pincode.PinScreenActivity;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;

public class SecurityPreferences extends SettingsCategoryHandler implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private CheckBoxPreference touchId;

    private CheckBoxPreference pinCode;
    private CheckBoxPreference lockPattern;
    private CheckBoxPreference syncIdentities;

    private Preference changeCode;

    private SeekBarPreference pinCodeTimer;

    /**
     * Seek bar positions 0 to 21 index this array, so it needs at least 22 entries.
     */
    private String[] timeOptions;

    /**
     * Запускает активити, которые ожидают результат
     */
    public interface IntentLauncher {
        /**
         * The hosting screen implements this, and results must come back through onActivityResult
         * with the same request code.
         */
        void startForResult(Intent intent, int requestCode);
    }

    /**
     * Both flags start false and are raised only in setupTouchId; below API 23 they stay false, so
     * the fingerprint entry stays hidden.
     */
    private boolean fingerprintPermitted = false;
    private boolean fingerprintEnrolled = false;

    /**
     * This must be set through setLauncher before any lock toggle or change-code click, because
     * startSecurityActivity calls it directly.
     */
    private IntentLauncher launcher;

    public SecurityPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void initPreferences() {
        timeOptions = context.getResources().getStringArray(R.array.time_pin_code);
        setupPinCode();

        setupSyncIdentities();
    }

    public void setLauncher(IntentLauncher launcher) {
        this.launcher = launcher;
    }

    private void setupPinCode() {
        touchId = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_touch_id);

        pinCode = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_pin_code);
        lockPattern = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_lockpattern);

        changeCode = findPreferenceByRes(R.string.settings_key_change_code);
        pinCodeTimer = (SeekBarPreference) findPreferenceByRes(R.string.settings_key_pin_code_timer);

        setupTouchId();

        // A PIN box left checked with no stored code is switched off here.
        pinCode.setChecked(isPinCodeSet() && pinCode.isChecked());
        refreshPinItems();
        //clear the stored code of every option that is turned off
        if (!pinCode.isChecked()) preferences.edit().putString("pin_screen_intent_code", "").apply();
        if (!lockPattern.isChecked())
            preferences.edit().putString("pin_screen_lock_code", "").apply();

        // The lock pattern is offered only when an API key is present.
        if (!SessionStorage.getInstance().isApiKeyMissing()) {
            category.addPreference(lockPattern);
        } else {
            category.removePreference(lockPattern);
        }

        touchId.setOnPreferenceChangeListener(this);

        pinCode.setOnPreferenceChangeListener(this);
        lockPattern.setOnPreferenceChangeListener(this);
        pinCodeTimer.setOnPreferenceChangeListener(this);

        changeCode.setOnPreferenceClickListener(this);
        pinCodeTimer.setOnPreferenceClickListener(this);

        //we saved the integer position of the selected value
        int positionIndex = preferences.getInt(pinCodeTimer.getKey(), 5);
        //position used when the user has not picked a time
        pinCodeTimer.setDefaultValue(5);

        //Customize seekBar
        pinCodeTimer.setMaxValue(21);
        // The range 0..21 must match the timeOptions indices used by updateTimerSummary and the
        // value listener.
        pinCodeTimer.setMinValue(0);
        //the last item label
        pinCodeTimer.setMaxText("Never");
        //the first item label
        pinCodeTimer.setMinText("Immediately");
        // The summary shows the saved position before the user touches the bar.
        updateTimerSummary(positionIndex);
        // Each drag step relabels the bar and its summary; the chosen position reaches
        // onPreferenceChange as an Integer.
        pinCodeTimer.setOnValueChangeListener(new com.mnm.seekbarpreference.OnValueChangeListener() {
            @Override
            public void onValueChanged(int position) {
                pinCodeTimer.setValueText(timeOptions[position]);
                updateTimerSummary(position);
            }
        });

        Settings.Security.setAutoSavePattern(context, true);
    }

    /**
     * A fingerprint counts only when the USE_FINGERPRINT permission is granted, the hardware is
     * detected and at least one finger is enrolled; the entry also needs an API key.
     */
    private void setupTouchId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fmgr = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintPermitted = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                    == PackageManager.PERMISSION_GRANTED;

            if (fingerprintPermitted) {
                fingerprintEnrolled = fmgr.isHardwareDetected() && fmgr.hasEnrolledFingerprints();
            }
        }

        boolean loggedIn = !SessionStorage.getInstance().isApiKeyMissing();

        if (fingerprintEnrolled && loggedIn) {
            category.addPreference(touchId);
        } else {
            category.removePreference(touchId);
        }
    }

    /**
     * This runs after every lock toggle. If either lock is on, fingerprint visibility is rechecked
     * and the change-code and timer entries appear, titled for the PIN when it is on and for the
     * pattern otherwise. If both locks are off, those entries are hidden and their titles go back
     * to the PIN wording.
     */
    private void refreshPinItems() {
        if (pinCode.isChecked() || lockPattern.isChecked()) {
            setupTouchId();
            category.addPreference(changeCode);
            category.addPreference(pinCodeTimer);
            if (pinCode.isChecked()) {
                changeCode.setTitle(R.string.change_pin_code);
                pinCodeTimer.setTitle(R.string.pin_code_time);
            } else {
                changeCode.setTitle(R.string.change_lock_pattern);
                pinCodeTimer.setTitle(R.string.lock_pattern_time);
            }
        } else {
            changeCode.setTitle(R.string.change_pin_code);
            pinCodeTimer.setTitle(R.string.pin_code_time);
            category.removePreference(touchId);
            category.removePreference(changeCode);
            category.removePreference(pinCodeTimer);
        }
    }

    /**
     * A stored code counts as set when it is non-empty; each key is blanked when its lock is
     * turned off.
     */
    private boolean isPinCodeSet() {
        return !TextUtils.isEmpty(preferences.getString("pin_screen_intent_code", ""));
    }

    private boolean isLockPatternSet() {
        return !TextUtils.isEmpty(preferences.getString("pin_screen_lock_code", ""));
    }

    private void updateTimerSummary(int position) {
        // The two ends of the range show the bare label, and middle positions go through the
        // summary format, so position 5 yields the format filled with timeOptions[5].
        if (position == 21 || position == 0) {
            pinCodeTimer.setSummary(timeOptions[position]);
        } else {
            pinCodeTimer.setSummary(String.format(context.getString(R.string.settings_pin_code_time_summary_format), timeOptions[position]));
        }
    }


    /**
     * Only the lock pattern action opens LockPatternActivity in create mode; any other action, the
     * change-code one included, opens PinScreenActivity with the set-code action.
     */
    private void startSecurityActivity(String action, int requestCode) {
        if (action.equals("pin_screen_action_set_lock_pattern")) {
            Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null,
                    context, LockPatternActivity.class);
            launcher.startForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(context, PinScreenActivity.class);
            intent.setAction("pin_screen_action_set_code");
            launcher.startForResult(intent, requestCode);
        }
    }


    /**
     * 1003 comes from PIN setup, 1001 from a new pattern and 1002 from a pattern change. A
     * cancelled PIN setup unchecks the PIN box. A returned pattern is stored as a string of its
     * characters. Only a cancelled new pattern unchecks its box, so a cancelled change leaves the
     * stored pattern as it was.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_CANCELED) {
                pinCode.setChecked(false);
            }
        } else if (requestCode == 1001 || requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only on RESULT_OK, where the pattern extra is expected.
                char[] passwordCode = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                preferences.edit().putString("pin_screen_lock_code", String.valueOf(passwordCode)).apply();

            } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 1001) {
                lockPattern.setChecked(false);
            }
        }
    }

    private void setupSyncIdentities() {
        syncIdentities = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_sync_identities);
        // The checked state comes from the stored boolean and defaults to true when it was never
        // saved.
        syncIdentities.setChecked(preferences.getBoolean(context.getString(R.string.settings_key_sync_identities), true));
        syncIdentities.setOnPreferenceChangeListener(this);

        if (!SessionStorage.getInstance().isApiKeyMissing()) {
            category.addPreference(syncIdentities);
        } else {
            category.removePreference(syncIdentities);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == touchId) {
            touchId.setChecked((Boolean) newValue);
        } else if (preference == pinCode) {
            // Turning the PIN on launches setup only if no code is stored, and switches the
            // pattern box off if it is enabled.
            if ((Boolean) newValue) {
                if (!isPinCodeSet()) {
                    startSecurityActivity("pin_screen_action_set_code", 1003);

                }
                if (lockPattern.isEnabled()) {
                    lockPattern.setChecked(false);
                }
            } else {
                preferences.edit().putString("pin_screen_intent_code", "").apply();
            }
            // The box is updated before refreshPinItems, which reads both checked states.
            pinCode.setChecked((Boolean) newValue);
            refreshPinItems();
            trackToggle(preference.getTitle().toString(), (Boolean) newValue);
        } else if (preference == lockPattern) {
            // This mirrors the PIN branch: setup runs only when no pattern is stored, and the PIN
            // box is switched off.
            if ((Boolean) newValue) {
                if (!isLockPatternSet()) {
                    startSecurityActivity("pin_screen_action_set_lock_pattern", 1001);
                }
                pinCode.setChecked(false);
            } else {
                preferences.edit().putString("pin_screen_lock_code", "").apply();
            }
            lockPattern.setChecked((Boolean) newValue);
            refreshPinItems();
            trackToggle(preference.getTitle().toString(), (Boolean) newValue);
        }
        else if (preference == pinCodeTimer) {
            // newValue is the seek bar position, tracked through its label in timeOptions.
            trackSetting(pinCodeTimer.getTitle().toString(), timeOptions[(Integer) newValue]);
        }
        else if (preference == syncIdentities) {
            syncIdentities.setChecked(((Boolean) newValue));
            // Current settings are pushed to the sync service on every toggle; turning sync on
            // also marks the ssh config table as failed to update.
            SASettings settings = new SASettings(context);
            AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);
            if ((Boolean) newValue) {
                ContentValues dataContainer = new ContentValues();
                dataContainer.put("status", 1);
                AdapterRegistry.getInstance().getSshConfigDBAdapter().markTableAsUpdateFailed();
            }
            trackToggle(preference.getTitle().toString(), (Boolean) newValue);
        }
        // Returning false stops the framework from storing newValue, since each branch above sets
        // its own state.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Change-code opens the setup screen for whichever lock is on, checking the PIN first.
        if (preference == changeCode) {
            //if there is already a pin code or lock pattern, ask for a new one
            if (pinCode.isChecked()) {
                startSecurityActivity("pin_screen_action_change_code", 1004);
            } else if (lockPattern.isChecked()) {
                startSecurityActivity("pin_screen_action_set_lock_pattern", 1002);
            }

        } else if (preference == pinCodeTimer) {

            // A click re-reads the bar's current position and refreshes both labels from
            // timeOptions.
            int newPosition = pinCodeTimer.getValue();
            pinCodeTimer.setValueText(timeOptions[newPosition]);

            updateTimerSummary(newPosition);
        }
        return false;
    }
}
