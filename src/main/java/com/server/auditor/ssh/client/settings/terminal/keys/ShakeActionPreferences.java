/*
 * Sets up a shake-gesture action list and a shake-sensitivity slider. Without sync, terminal-tab
 * actions are hidden from the list and a stored terminal-tab choice is reset. The slider shows a
 * text label, from SensitivityFormatter, in place of its raw 0–100 value. Action changes go
 * through the base class, and slider changes are reported here with their label.
 */
package com.server.auditor.ssh.client.settings.terminal.keys;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.mnm.seekbarpreference.OnValueChangeListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;

public class ShakeActionPreferences extends KeyActionPreferences implements Preference.OnPreferenceClickListener {

    private SeekBarPreference sensitivityPref;
    private SensitivityFormatter sensitivityFormatter;

    public ShakeActionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void initPreferences() {
        // Must be created before initShakeSensitivity, which uses it for the first summary.
        sensitivityFormatter = new SensitivityFormatter();

        initShakeAction();
        initShakeSensitivity();
    }

    private void initShakeAction() {
        ListPreference shakePref = (ListPreference) findPreferenceByRes(
                R.string.settings_key_shake_action
        );

        // Without sync, terminal-tab actions are removed from both the labels and the values. A
        // stored terminal-tab choice is switched to "Disabled" so it no longer names a removed
        // option.
        if (!SessionStorage.getInstance().isSyncEnabled()) {
            shakePref.setEntries(
                    filterTerminalTabs(shakePref.getEntries())
            );

            shakePref.setEntryValues(
                    filterTerminalTabs(shakePref.getEntryValues())
            );

            if (shakePref.getValue().contains("Terminal Tab")) {
                shakePref.setValue("Disabled");
            }
        }

        updateSummary(shakePref);
        shakePref.setOnPreferenceChangeListener(this);
    }

    private void initShakeSensitivity() {
        sensitivityPref = (SeekBarPreference) findPreferenceByRes(
                R.string.settings_key_shake_sensitivity
        );

        sensitivityPref.setMinValue(0);
        sensitivityPref.setMaxValue(100);
        sensitivityPref.setMinText("");
        sensitivityPref.setMaxText("");

        // Stored sensitivity defaults to 50 on the 0–100 slider.
        int sensitivity = preferences.getInt(
                sensitivityPref.getKey(),
                50
        );

        sensitivityPref.setSummary(sensitivityFormatter.labelFor(sensitivity));
        sensitivityPref.setOnPreferenceClickListener(this);
        sensitivityPref.setOnValueChangeListener(new OnValueChangeListener() {

            @Override
            public void onValueChanged(int value) {
                int sensitivity = sensitivityPref.getValue();
                sensitivityPref.setValueText(sensitivityFormatter.labelFor(sensitivity));
                sensitivityPref.setSummary(sensitivityFormatter.labelFor(sensitivity));
            }
        });
        sensitivityPref.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        int sensitivity = sensitivityPref.getValue();
        sensitivityPref.setValueText(sensitivityFormatter.labelFor(sensitivity));
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For the slider, returns true so the change is accepted, unlike list actions, which the
        // base class stores itself and then returns false. The analytics event gets the label, not
        // the number.
        if (preference == sensitivityPref) {
            trackSetting(sensitivityPref.getTitle().toString(), sensitivityFormatter.labelFor((Integer)newValue));
            return true;
        }
        return super.onPreferenceChange(preference, newValue);
    }

    /**
     * Maps 0–100 onto the shake_sensitivity labels. 0 takes the first label, 100 the last, and
     * each value in between maps into an equal-width band of the middle labels.
     */
    class SensitivityFormatter {
        private final String[] labels = context.getResources().getStringArray(R.array.shake_sensitivity);
        private final int labelCount = labels.length;

        public String labelFor(int sensitivity) {
            if (sensitivity == 0) {
                return labels[0];
            } else if (sensitivity == 100) {
                return labels[labelCount - 1];
            } else {
                // Needs at least three labels, or this divides by zero. With 7 labels, step is 20.
                // Then 50 gives 50/20+1 = 3 and 99 gives 4+1 = 5, which stays below the last index
                // of 6.
                int step = 100 / (labelCount - 2);
                int index = sensitivity / step + 1;
                return labels[index];
            }
        }
    }
}
