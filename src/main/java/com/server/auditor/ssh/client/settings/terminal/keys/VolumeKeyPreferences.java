/*
 * Sets up the action lists for the volume-up and volume-down keys. Without sync, both lists lose
 * their terminal-tab actions, and any stored terminal-tab choice is reset to "Disabled". Each
 * summary then shows the current choice, and changes are stored and reported by the base class.
 */
package com.server.auditor.ssh.client.settings.terminal.keys;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;

public class VolumeKeyPreferences extends KeyActionPreferences {

    public VolumeKeyPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void initPreferences() {
        initVolumeKeys();
    }

    private void initVolumeKeys() {
        ListPreference volumeUpKey = (ListPreference) findPreferenceByRes(
                R.string.settings_ket_volume_up
        );
        ListPreference volumeDownKey = (ListPreference) findPreferenceByRes(
                R.string.settings_ket_volume_down
        );

        // Labels and values are both filtered, for each key separately, so each list stays
        // selectable without terminal-tab options.
        if (!SessionStorage.getInstance().isSyncEnabled()) {
            volumeUpKey.setEntries(
                    filterTerminalTabs(volumeUpKey.getEntries())
            );

            volumeUpKey.setEntryValues(
                    filterTerminalTabs(volumeUpKey.getEntryValues())
            );

            volumeDownKey.setEntries(
                    filterTerminalTabs(volumeDownKey.getEntries())
            );

            volumeDownKey.setEntryValues(
                    filterTerminalTabs(volumeDownKey.getEntryValues())
            );

            // Resets a stored terminal-tab choice so the key no longer points at an option that
            // was just removed.
            if (volumeUpKey.getValue().contains("Terminal Tab")) {
                volumeUpKey.setValue("Disabled");
            }

            if (volumeDownKey.getValue().contains("Terminal Tab")) {
                volumeDownKey.setValue("Disabled");
            }
        }

        // Summaries are refreshed after any reset, so they show the final value.
        updateSummary(volumeUpKey);
        updateSummary(volumeDownKey);
        volumeUpKey.setOnPreferenceChangeListener(this);
        volumeDownKey.setOnPreferenceChangeListener(this);
    }
}
