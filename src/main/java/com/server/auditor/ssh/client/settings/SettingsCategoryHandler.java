/*
 * Base for one settings category. It holds the context, the default SharedPreferences and the
 * PreferenceCategory its preferences are found in. It offers helpers for analytics events, list
 * summaries and integer validation. The constructor calls the abstract initPreferences, which
 * therefore runs before any subclass field initializers or subclass constructor body.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

public abstract class SettingsCategoryHandler {
    protected final Context context;
    protected final SharedPreferences preferences;
    protected final PreferenceCategory category;

    protected SettingsCategoryHandler(Context context, PreferenceCategory category) {
        this.context = context;
        this.category = category;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Called from the base constructor. Subclass fields set in their declarations or
        // constructors are still default values at this point.
        initPreferences();
    }

    protected String getChangedTitle(String changedTitle) {
        // For example, "Font Size" becomes "Font Size Changed".
        return String.format("%s Changed", changedTitle);
    }

    protected void updateSummary(ListPreference listPreference) {
        listPreference.setSummary(listPreference.getEntry());
    }

    protected void trackSetting(String title, String value) {
        AnalyticsTracker.getInstance().sendEvent("Settings", getChangedTitle(title), value, 0);
    }

    protected void trackToggle(String title, boolean toggleValue) {
        // Toggles are reported through trackSetting as the strings "On" or "Off".
        String toggleValueString = toggleValue ? "On" : "Off";
        trackSetting(title, toggleValueString);
    }

    protected void trackRateClick(String action) {
        AnalyticsTracker.getInstance()
                .sendEvent("Settings", "Rate/Email/Visit Us Clicked", action, 0);
    }

    protected void bindEditText(EditTextPreference preference, int defaultValue) {
        String currentText = preferences.getString(preference.getKey(), Integer.toString(
                defaultValue));
        preference.getEditText().setText(currentText);
    }

    /**
     * Returns true only for a parsable integer within the inclusive bounds. It then stores the
     * value as a string and sets the summary. Empty, malformed or out-of-range input shows a toast
     * and returns false. With 8..40, "50" is rejected.
     */
    protected boolean validateIntPreference(Preference preference, Object newValue, int minValue,
                                            int maxValue, int res) {
        // Assumes newValue is a String.
        String stringValue = (String) newValue;
        if (stringValue.length() == 0) {
            Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
        } else {
            int val;
            try {
                val = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
                return false;
            }

            if (val < minValue || val > maxValue) {
                Toast.makeText(context, R.string.invalid_params, Toast.LENGTH_LONG).show();
            } else {
                //commit changes immediately
                preferences.edit().putString(preference.getKey(), Integer.toString(val)).apply();
                // res must be a format string whose %s receives the accepted value.
                preference.setSummary(String.format(context.getString(res), Integer.toString(val)));
                return true;
            }
        }
        return false;
    }

    protected abstract void initPreferences();

    protected Preference findPreferenceByRes(int resourceId) {
        // The preference key is read from a string resource.
        String key = context.getString(resourceId);
        return category.findPreference(key);
    }
}
