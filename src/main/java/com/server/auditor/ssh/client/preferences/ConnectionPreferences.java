/*
 * Binds the connection settings entries to shared preferences and analytics. initPreferences looks
 * up each entry by its key resource, sets its first summary and registers this object as its
 * change or click listener. The two seconds entries open an EditTextPreferenceDialog on click, and
 * that dialog reports back through onPreferenceChange. List entries and checkboxes report there
 * directly. Because onPreferenceChange always returns false, the framework does not store the new
 * value itself, so each branch applies the value on its own or through validateIntPreference.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.settings.EditTextPreferenceDialog;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

public class ConnectionPreferences extends SettingsCategoryHandler implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private CheckBoxPreference agentForwarding;
    private CheckBoxPreference detectOs;

    private Preference keepAliveInterval;
    private EditTextPreference keepAliveMaxCount;

    private Preference connectionTimeout;
    private ListPreference compressionLevel;
    private ListPreference backgroundTimeout;

    public ConnectionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    /**
     * Each setup call fills one field that the callbacks compare by reference, so this must run
     * before any entry can fire a listener.
     */
    @Override
    public void initPreferences() {
        setupAgentForwarding();

        setupKeepAliveInterval();
        setupKeepAliveMaxCount();

        setupConnectionTimeout();
        setupCompressionLevel();

        setupDetectOs();

        setupBackgroundTimeout();
    }

    /**
     * The entry is shown only while SessionStorage reports a logged-in session and is removed
     * otherwise, though its listener is set either way.
     */
    private void setupAgentForwarding() {
        agentForwarding = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_agent_forwarding);
        agentForwarding.setOnPreferenceChangeListener(this);

        if (SessionStorage.getInstance().isLoggedIn()) {
            category.addPreference(agentForwarding);
        } else {
            category.removePreference(agentForwarding);
        }
    }

    /**
     * The summary shows the stored seconds through the seconds format, falling back to "60" when
     * nothing has been saved; changes come through the click dialog, not a direct edit.
     */
    private void setupKeepAliveInterval() {
        keepAliveInterval = findPreferenceByRes(R.string.settings_key_keep_alive_interval);
        keepAliveInterval.setSummary(String.format(context.getString(R.string.settings_summary_format_seconds),
                preferences.getString("keep_alive_interval", String.valueOf(60))));
        keepAliveInterval.setOnPreferenceClickListener(this);
    }

    /**
     * A number-only keyboard limits input to unsigned whole numbers; the summary shows the raw
     * stored count, with "1" as the fallback.
     */
    private void setupKeepAliveMaxCount() {
        keepAliveMaxCount = (EditTextPreference) findPreferenceByRes(R.string.settings_key_keep_alive_max_count);
        keepAliveMaxCount.setSummary(preferences.getString("keep_alive_max_count", String.valueOf(1)));
        keepAliveMaxCount.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        keepAliveMaxCount.setOnPreferenceClickListener(this);
        keepAliveMaxCount.setOnPreferenceChangeListener(this);
    }

    private void setupConnectionTimeout() {
        connectionTimeout = findPreferenceByRes(R.string.settings_key_ssh_connection_timeout);
        connectionTimeout.setSummary(String.format(context.getString(R.string.settings_summary_format_seconds),
                preferences.getString("ssh_connection_timeout", String.valueOf(60))));
        connectionTimeout.setOnPreferenceClickListener(this);
    }

    /**
     * updateSummary fills the first summary; later changes take the summary from the selected
     * entry label in onPreferenceChange.
     */
    private void setupCompressionLevel() {
        compressionLevel = (ListPreference) findPreferenceByRes(R.string.settings_key_compression_level);
        updateSummary(compressionLevel);
        compressionLevel.setOnPreferenceChangeListener(this);
    }

    private void setupDetectOs() {
        detectOs = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_detect_os);
        detectOs.setOnPreferenceChangeListener(this);
    }

    private void setupBackgroundTimeout() {
        backgroundTimeout = (ListPreference) findPreferenceByRes(R.string.settings_key_background_timeout);
        updateSummary(backgroundTimeout);
        backgroundTimeout.setOnPreferenceChangeListener(this);
    }

    /**
     * Returning false means the framework does not persist newValue, so every branch handles
     * storage or checked state itself.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == agentForwarding) {
            // When sync is not enabled, the toggle is forced back off and nothing is stored or
            // tracked.
            if (SessionStorage.getInstance().isSyncEnabled()) {
                agentForwarding.setChecked((Boolean) newValue);

                preferences.edit().putBoolean(preference.getKey(), (Boolean) newValue).apply();

                trackToggle(preference.getTitle().toString(), (Boolean) newValue);
            } else {
                agentForwarding.setChecked(false);
            }
        } else if (preference == keepAliveInterval) {
            // The interval accepts 0 and up; after validation the seconds are sent as a duration
            // in milliseconds, so "30" becomes 30000.
            if (validateIntPreference(keepAliveInterval, newValue, 0,
                    Integer.MAX_VALUE, R.string.settings_summary_format_seconds)) {
                AnalyticsTracker.getInstance().sendDurationEvent("Settings", getChangedTitle(preference.getTitle().toString()), Long.valueOf((String) newValue) * 1000);
            }
        } else if (preference == keepAliveMaxCount) {
            // The count must be at least 1; analytics gets the raw string with a zero numeric
            // field.
            if (validateIntPreference(keepAliveMaxCount, newValue, 1,
                    Integer.MAX_VALUE, R.string.settings_summary_default)) {
                AnalyticsTracker.getInstance().sendEvent("Settings", getChangedTitle(preference.getTitle().toString()), String.valueOf(newValue), 0L);
            }
        } else if (preference == connectionTimeout) {
            if (validateIntPreference(connectionTimeout, newValue, 1,
                    Integer.MAX_VALUE, R.string.settings_summary_format_seconds)) {
                AnalyticsTracker.getInstance().sendDurationEvent("Settings", getChangedTitle(preference.getTitle().toString()), Long.valueOf((String) newValue) * 1000);
            }
        } else if (preference == compressionLevel) {
            // The value is stored first, then set on the ListPreference so that getEntry returns
            // the label for the new value; that label becomes both the summary and the tracked
            // text.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ((ListPreference) preference).setValue((String) newValue);
            preference.setSummary(((ListPreference) preference).getEntry());
            trackSetting(compressionLevel.getTitle().toString(), compressionLevel.getEntry().toString());
        } else if (preference == detectOs) {
            detectOs.setChecked((Boolean) newValue);
            trackToggle(preference.getTitle().toString(), (Boolean) newValue);
        } else if (preference == backgroundTimeout) {
            // These are the same store-and-relabel steps as for compression; the value is a string
            // of seconds, so "300" is reported as a 300000 ms duration.
            preferences.edit().putString(preference.getKey(), (String) newValue).apply();
            ((ListPreference) preference).setValue((String) newValue);
            preference.setSummary(((ListPreference) preference).getEntry());
            AnalyticsTracker.getInstance().sendDurationEvent("Settings", getChangedTitle(preference.getTitle().toString()), Long.valueOf((String) newValue) * 1000);
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both seconds entries share one dialog bounded to 1..Integer.MAX_VALUE with 60 as its
        // default; with this object as its listener, the dialog feeds onPreferenceChange.
        if (preference == keepAliveInterval || preference == connectionTimeout) {
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog(context, preference, R.string.settings_seconds,
                    1, Integer.MAX_VALUE, 60);
            dialog.setChangeListener(this);
            dialog.show();
        } else if (preference == keepAliveMaxCount) {
            // The keep-alive count binds its own edit text with 1 and uses no dialog.
            bindEditText(keepAliveMaxCount, 1);
        }
        return false;
    }
}
