/*
 * Keeps two notification checkboxes in step with SessionManager. Both report to
 * onPreferenceChange, which tracks and applies each toggle. Toggling the main box also resets the
 * expanded box and decides whether it is enabled.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;

public class NotificationPreferences extends SettingsCategoryHandler implements Preference.OnPreferenceChangeListener {

    private CheckBoxPreference notification;
    private CheckBoxPreference expandedNotification;


    public NotificationPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void initPreferences() {
        setupNotification();
        setupExpandedNotification();
    }

    private void setupNotification() {
        notification = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_notification);
        notification.setOnPreferenceChangeListener(this);
    }

    private void setupExpandedNotification() {
        expandedNotification = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_expanded_notification);
        expandedNotification.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Every change from either box is tracked and applied here, before the check for the main
        // box.
        trackToggle(preference.getTitle().toString(), (Boolean) newValue);

        ((CheckBoxPreference) preference).setChecked((Boolean) newValue);

        // Switching the main box always unchecks the expanded box and leaves it enabled only when
        // notifications are on, then tells SessionManager to start or stop them.
        if (preference == notification) {
            expandedNotification.setChecked(false);
            expandedNotification.setEnabled((Boolean) newValue);

            if ((Boolean) newValue) {
                SessionManager.getInstance().enableNotifications();
            } else {
                SessionManager.getInstance().disableNotifications();
            }
        }
        // Returning false keeps the framework from applying newValue again, since setChecked above
        // has already done so.
        return false;
    }

}
