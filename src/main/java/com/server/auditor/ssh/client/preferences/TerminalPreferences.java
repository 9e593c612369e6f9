/*
 * Connects each terminal setting in one preference category to stored shared preferences,
 * analytics and sync. initPreferences must run first: it finds each preference by its resource
 * key, fills the field, shows the stored value as a summary and registers this object as the click
 * and change listener. Clicks on the font, bell, scrollback and shortcuts entries open a fragment
 * or dialog. Their results, and direct list or checkbox edits, come back here. The new value is
 * written to shared preferences by this code, the summary is refreshed and the change is reported
 * to the analytics tracker. A saved font choice is also pushed to the sync service.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.valmenex.terminal.settings.ColorSchemes;
import com.mnm.seekbarpreference.SeekBarPreference;
import com.mnm.seekbarpreference.OnValueChangeListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.fragments.editors.pickers.FontSettingsFragment;
import com.server.auditor.ssh.client.fragments.shortcuts.ShortcutsFragment;
import com.server.auditor.ssh.client.settings.EditTextPreferenceDialog;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.analytics.scale.PlainScale;
import com.server.auditor.ssh.client.dialog.BellSettingsDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TerminalPreferences extends SettingsCategoryHandler
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Used to swap the font and shortcuts fragments into the content frame, with a back-stack
     * entry for each.
     */
    private final FragmentManager fragmentManager;

    private ListPreference emulationPref;
    private ListPreference terminalStylePref;
    private ListPreference backspacePref;
    private ListPreference tabsPref;

    private PreferenceScreen fontScreen;
    private Preference shortcutsPref;
    private Preference backBufferPref;
    private PreferenceScreen bellScreen;

    private CheckBoxPreference pinchZoomPref;
    private CheckBoxPreference preventSleepPref;

    /**
     * View of speed cursor in settings
     */
    private SeekBarPreference cursorSpeedPref;

    public TerminalPreferences(Context context, FragmentManager fm, PreferenceCategory category) {
        super(context, category);
        fragmentManager = fm;
    }

    @Override
    public void initPreferences() {
        initFontSettings();
        initEmulationType();
        initTerminalStyle();
        initShortcuts();
        initBackspaceKey();
        initTerminalTabs();
        initBackBufferSize();
        initBellSettings();
        initPinchToZoom();
        initCursorSpeed();
        initPreventSleep();
    }

    private void initFontSettings() {
        // The summary reads scheme/size/font. The font part is the display name that findFontName
        // maps from the stored asset path.
        String schemeName  = preferences.getString("color_scheme_settings", ColorSchemes.fallbackName());
        String fontSize = preferences.getString("fontSize", "12");
        String font = findFontName(preferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf"));
        fontScreen = (PreferenceScreen) findPreferenceByRes(R.string.settings_key_font_settings);
        fontScreen.setSummary(String.format("%s/%s/%s", schemeName, fontSize, font));
        fontScreen.setOnPreferenceClickListener(this);
    }

    private void initEmulationType() {
        emulationPref = (ListPreference) findPreferenceByRes(R.string.settings_key_emulation_type);
        emulationPref.setSummary(preferences.getString(context.getString(R.string.settings_key_emulation_type), "xterm"));
        emulationPref.setOnPreferenceChangeListener(this);
    }

    private void initTerminalStyle() {
        terminalStylePref = (ListPreference) findPreferenceByRes(R.string.settings_key_terminal_style);
        terminalStylePref.setSummary(preferences.getString("terminal_style_setting", "Material Light"));
        terminalStylePref.setOnPreferenceChangeListener(this);
    }

    private void initShortcuts() {
        shortcutsPref = findPreferenceByRes(R.string.shortcuts_title);
        shortcutsPref.setOnPreferenceClickListener(this);
    }

    private void initBackspaceKey() {
        backspacePref = (ListPreference) findPreferenceByRes(R.string.settings_key_backspace_key);
        backspacePref.setSummary(preferences.getString("backspace_key", "Default (Delete)"));
        backspacePref.setOnPreferenceChangeListener(this);
    }

    private void initTerminalTabs() {
        tabsPref = (ListPreference) findPreferenceByRes(R.string.settings_key_terminal_tabs);
        // The tabs option is shown only when the session has an API key. Otherwise it is removed
        // from the category, but the field still holds it, so onPreferenceChange can still compare
        // against it.
        if (!SessionStorage.getInstance().isApiKeyMissing()) {
            category.addPreference(tabsPref);
            updateSummary(tabsPref);
            tabsPref.setOnPreferenceChangeListener(this);
        } else {
            category.removePreference(tabsPref);
        }
    }

    private void initBackBufferSize() {
        backBufferPref = findPreferenceByRes(R.string.settings_key_back_buffer_size);
        // The stored line count is a string, defaulting to "1000", and is placed into the
        // localized "lines" format for the summary.
        backBufferPref.setSummary(String.format(context.getString(R.string.settings_summary_format_lines),
                preferences.getString("sizeBackBuffer", "1000")));
        backBufferPref.setOnPreferenceClickListener(this);
    }

    private void initBellSettings() {
        boolean isBellEnabled = preferences.getBoolean("bell_settings", true);
        boolean isBellVibrate = preferences.getBoolean("bell_vibration", true);
        boolean isBellSound   = preferences.getBoolean("bell_sound", true);

        bellScreen = (PreferenceScreen) findPreferenceByRes(R.string.settings_key_bell_settings);
        // Chooses the summary in priority order. Disabled wins, then both vibration and sound,
        // then only one of them, then none. For example, enabled with vibration on and sound off
        // gives settings_bell_vibration.
        bellScreen.setSummary(!isBellEnabled
                ? R.string.settings_bell_disabled
                : isBellVibrate & isBellSound
                    ? R.string.settings_bell_vibration_and_sound
                    : isBellVibrate
                        ? R.string.settings_bell_vibration
                        : isBellSound
                            ? R.string.settings_bell_sound
                            : R.string.settings_bell_none);
        bellScreen.setOnPreferenceClickListener(this);
    }

    private void initPinchToZoom() {
        pinchZoomPref = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_pinch_to_zoom);
        pinchZoomPref.setOnPreferenceChangeListener(this);
    }

    private void initCursorSpeed() {
        cursorSpeedPref = (SeekBarPreference) findPreferenceByRes(R.string.settings_key_cursor_speed);
        // The stored speed is a position from 0 to 4 on the slider. It also indexes the
        // cursor_speed name array, so that array needs at least five entries.
        int initValue = preferences.getInt(cursorSpeedPref.getKey(),
                2
        );

        cursorSpeedPref.setDefaultValue(2);
        cursorSpeedPref.setMaxValue(4);
        cursorSpeedPref.setMinValue(0);
        cursorSpeedPref.setMaxText(context.getResources().getString(R.string.max_value_cursor_speed));
        cursorSpeedPref.setMinText(context.getResources().getString(R.string.min_value_cursor_speed));

        final String[] cursorSpeeds = context.getResources().getStringArray(R.array.cursor_speed);
        cursorSpeedPref.setSummary(cursorSpeeds[initValue]);
        cursorSpeedPref.setOnPreferenceClickListener(this);
        cursorSpeedPref.setOnPreferenceChangeListener(this);
        // While the slider moves, both the value text and the summary show the name for the
        // current position.
        cursorSpeedPref.setOnValueChangeListener(new OnValueChangeListener() {

            @Override
            public void onValueChanged(int value) {
                cursorSpeedPref.setValueText(cursorSpeeds[value]);
                cursorSpeedPref.setSummary(cursorSpeeds[value]);
            }
        });
    }

    private void initPreventSleep() {
        preventSleepPref = (CheckBoxPreference) findPreferenceByRes(R.string.settings_key_prevent_sleep);
        preventSleepPref.setOnPreferenceChangeListener(this);
    }

    private void showFontDialog(final Preference preference) {
        // Runs when the font fragment saves. It merges the choice with the stored values, persists
        // all three, refreshes the summary, reports analytics and syncs.
        FontSettingsFragment.SaveCallback callback = new FontSettingsFragment.SaveCallback() {
            @Override
            public void onFontSaved(Integer fontSize, String colorSchemeName, FontSettingsFragment.FontChoice fontName) {
                // A null size from the fragment keeps the stored size, which defaults to "12".
                String newFontSize = preference.getSharedPreferences().getString(
                        "fontSize",
                        "12"
                );
                if (fontSize != null) {
                    newFontSize = Integer.toString(fontSize);
                }

                String newColorSchemeName = preferences.getString(
                        "color_scheme_settings",
                        ColorSchemes.fallbackName()
                );

                // A null or empty scheme name keeps the stored scheme.
                if (!TextUtils.isEmpty(colorSchemeName)) {
                    newColorSchemeName = colorSchemeName;
                }

                // The scheme is stored under this preference's own key. The size and the asset
                // path of the chosen font go under fixed keys. apply() writes them asynchronously
                // before the sync below runs.
                preference
                        .getEditor()
                        .putString(preference.getKey(), newColorSchemeName)
                        .putString("fontSize", newFontSize)
                        .putString("fontTerminal", fontName.assetPath)
                        .apply();
                // The summary uses the font label rather than its asset path, matching the format
                // built in initFontSettings.
                preference.setSummary(String.format("%s/%s/%s", newColorSchemeName, newFontSize, fontName.label));
                trackSetting("Color Scheme", newColorSchemeName);
                trackSetting("Font Size", String.valueOf(fontSize));
                trackSetting("Font Typeface", fontName.label);
                syncSettings();
            }
        };

        FontSettingsFragment fragment = FontSettingsFragment.newInstance(true);
        fragment.setCallback(callback);
        // Replaces the settings content with the font editor and adds it to the back stack, so
        // Back returns here.
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack((String) null)
                .commit();
    }

    private void showBellDialog(final Preference preference) {
        // On confirm, the three bell flags are saved with commit(), which writes synchronously.
        // The summary is then rebuilt with the same priority as initBellSettings.
        BellSettingsDialog.Listener confirmListener = new BellSettingsDialog.Listener() {
            @Override
            public void onSettingsConfirmed(boolean isBellEnabled, boolean isBellVibrate, boolean isBellSound) {
                preference
                        .getEditor()
                        .putBoolean("bell_settings", isBellEnabled)
                        .putBoolean("bell_vibration", isBellVibrate)
                        .putBoolean("bell_sound", isBellSound)
                        .commit();
                if (isBellEnabled) {
                    preference.setSummary(isBellVibrate & isBellSound
                                    ? R.string.settings_bell_vibration_and_sound
                                    : isBellVibrate
                                    ? R.string.settings_bell_vibration
                                    : isBellSound
                                    ? R.string.settings_bell_sound
                                    : R.string.settings_bell_none);
                } else {
                    preference.setSummary(R.string.settings_bell_disabled);
                }
            }
        };

        BellSettingsDialog dialog = new BellSettingsDialog(context);
        dialog.setListener(confirmListener);
        dialog.createDialog().show();
    }

    private String findFontName(String font) {
        // Maps an asset path to its display name by position. FontValues and FontArray must be
        // parallel arrays, and the path must appear in FontValues.
        return Arrays.asList(context.getResources().getStringArray(R.array.FontArray))
                .get(Arrays.asList(context.getResources().getStringArray(R.array.FontValues)).indexOf(font));
    }

    private void syncSettings() {
        // Builds settings from the context and passes them to the sync service helper.
        SASettings settings = new SASettings(context);
        AdapterRegistry.getInstance().getSyncServiceHelper().putSettings(settings);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == emulationPref) {
            preferences
                    .edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);
            emulationPref.setSummary((String) newValue);
            trackSetting(preference.getTitle().toString(), (String) newValue);
        } else if (preference == terminalStylePref) {
            preferences
                    .edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);
            terminalStylePref.setSummary((String) newValue);
            trackSetting(preference.getTitle().toString(), (String) newValue);
        } else if (preference == backspacePref) {
            preferences
                    .edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);
            backspacePref.setSummary((String) newValue);
            trackSetting(preference.getTitle().toString(), (String) newValue);
        } else if (preference == tabsPref) {
            preferences
                    .edit()
                    .putString(preference.getKey(), (String) newValue)
                    .apply();
            ((ListPreference) preference).setValue((String) newValue);
            // The summary shows the entry label, while analytics gets a fixed English name.
            // "show_time" maps to "Show 3 seconds", "show_always" to "Show always", and any other
            // value to "Hide".
            preference.setSummary(((ListPreference) preference).getEntry());
            String value = "Hide";
            if ("show_time".equals(newValue)) {
                value = "Show 3 seconds";
            } else if ("show_always".equals(newValue)) {
                value = "Show always";
            }
            trackSetting(preference.getTitle().toString(), value);
        } else if (preference == backBufferPref) {
            // Only a value within 50 to 10000 lines is reported. The check is done by the base
            // class, which is also given the summary format.
            boolean valid = validateIntPreference(backBufferPref, newValue, 50, 10000, R.string.settings_summary_format_lines);
            if (valid) {
                // Buckets for the reported size, covering 100 to 10000 in six ranges. For example,
                // 1500 lines falls in 1001–2000.
                PlainScale scale = new PlainScale() {
                    @Override
                    public List<Pair<Integer, Integer>> getRanges() {
                        List<Pair<Integer, Integer>> ranges = new ArrayList<>();
                        ranges.add(Pair.create(100, 300));
                        ranges.add(Pair.create(301, 500));
                        ranges.add(Pair.create(501, 1000));
                        ranges.add(Pair.create(1001, 2000));
                        ranges.add(Pair.create(2001, 5000));
                        ranges.add(Pair.create(5001, 10000));
                        return ranges;
                    }
                };

                long value = Long.valueOf((String) newValue);
                AnalyticsTracker.getInstance().sendTimedEvent("Settings",
                        getChangedTitle((String) preference.getTitle()),
                        scale,
                        value);
            }
        } else if (preference == pinchZoomPref) {
            // Because false is returned, the checkbox is set by hand here, so the new state shows
            // in the widget.
            pinchZoomPref.setChecked((Boolean)newValue);
            trackToggle(preference.getTitle().toString(), (Boolean) newValue);
        } else if (preference == cursorSpeedPref) {
            String[] cursorSpeeds = context.getResources().getStringArray(R.array.cursor_speed);
            // newValue is the slider position, used to pick the speed name that is reported.
            trackSetting(cursorSpeedPref.getTitle().toString(), cursorSpeeds[(Integer)newValue]);
        } else if (preference == preventSleepPref) {
            preventSleepPref.setChecked((Boolean)newValue);
            trackToggle(preference.getTitle().toString(), (Boolean)newValue);
        }
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == fontScreen) {
            showFontDialog(preference);
        } else if (preference == backBufferPref) {
            // The bounds 50 and 10000 match the validation in onPreferenceChange, and 1000 matches
            // the summary default. With this handler as its change listener, the dialog's result
            // reaches the scrollback branch above.
            EditTextPreferenceDialog dialog = new EditTextPreferenceDialog(context, preference, R.string.settings_lines,
                    50, 10000, 1000);
            dialog.setChangeListener(this);
            dialog.show();
        } else if (preference == bellScreen) {
            showBellDialog(preference);
        } else if (preference == cursorSpeedPref) {
            // Refreshes the value text and summary from the current slider position before it is
            // shown.
            int value = cursorSpeedPref.getValue();
            final String[] cursorSpeeds = context.getResources().getStringArray(R.array.cursor_speed);
            cursorSpeedPref.setValueText(cursorSpeeds[value]);
            cursorSpeedPref.setSummary(cursorSpeeds[value]);
        } else if (preference == shortcutsPref) {
            ShortcutsFragment shortcutsFragment = new ShortcutsFragment();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.content_frame, shortcutsFragment)
                    .addToBackStack((String) null)
                    .commit();
        }
        return false;
    }
}
