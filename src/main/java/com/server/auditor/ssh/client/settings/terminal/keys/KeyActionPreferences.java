/*
 * Base for handlers whose list preferences choose an action for a hardware trigger. A change
 * stores the chosen value itself, shows the entry label and reports a matching action value to
 * analytics. Subclasses use filterTerminalTabs to hide terminal-tab actions from their lists.
 */
package com.server.auditor.ssh.client.settings.terminal.keys;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;

import java.util.ArrayList;
import java.util.List;

abstract class KeyActionPreferences extends SettingsCategoryHandler implements Preference.OnPreferenceChangeListener {
    KeyActionPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returns false below, so the value is stored and set on the list here rather than by the
        // framework.
        preferences.edit().putString(preference.getKey(), (String) newValue).apply();
        ((ListPreference) preference).setValue((String) newValue);
        preference.setSummary(((ListPreference) preference).getEntry());

        String[] actionValues = context.getResources().getStringArray(R.array.ActionsArray);
        String[] actionNames = context.getResources().getStringArray(R.array.ActionsEntries);

        String value = null;
        // ActionsEntries and ActionsArray are read as parallel arrays. newValue is looked up in
        // ActionsEntries and the value at the same position is reported. If the lengths differ or
        // nothing matches, no analytics event is sent.
        if (actionNames.length == actionValues.length) {
            for (int i = 0; i < actionNames.length; i++) {
                if (newValue.equals(actionNames[i])) {
                    value = actionValues[i];
                    break;
                }
            }
        }

        if (value != null) {
            trackSetting(preference.getTitle().toString(), value);
        }

        return false;
    }

    /**
     * Drops every item whose text contains "Terminal Tab" and converts the rest to strings.
     * Applied separately to entries and values, the two lists stay aligned only if matching items
     * sit at the same positions in both.
     */
    protected String[] filterTerminalTabs(CharSequence[] charSequences) {
        List<String> entries = new ArrayList<>();

        for (CharSequence charSequence : charSequences) {
            if (!charSequence.toString().contains("Terminal Tab")) {
                entries.add(charSequence.toString());
            }
        }

        return entries.toArray(new String[entries.size()]);
    }
}
