/*
 * Drives the settings screen as a user would and then checks that each stored choice reaches the
 * code that reads it. The shared `screen` and `settings` fields back the helpers `find`, `change`,
 * `click` and `enterInDialog`. Each helper finds a row in the current settings fragment and fires
 * that row's listener directly. Every choice is made before `SshTerminalSession` and
 * `TerminalSettings` are built from the default shared preferences, so those readers see all the
 * stored values. After the font fragment takes over the content, `settings` must be fetched again
 * before its rows can be found.
 */
package com.server.auditor.ssh.client.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.pickers.FontSettingsFragment;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.ssh.settings.SshTerminalSession;
import com.server.auditor.ssh.client.ssh.terminal.TerminalSettings;
import com.valmenex.terminal.KeyBinding;
import com.valmenex.terminal.TerminalKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen opened from the drawer stores each choice of its categories where the parts that use
 * them read it: the terminal session's settings (font, colour scheme, emulation, backspace, back buffer, cursor speed,
 * keep-alive, compression), the terminal's key and bell settings (volume keys, shake, bell), notifications, and the
 * store page that "rate" opens. (Native graphics: the session measures a glyph to size its grid.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * Gives access to the drawer activity, which supplies the strings, the preferences and the
     * menu clicks.
     */
    private MainScreen screen;
    /**
     * Holds the fragment that `find` searches; any row looked up on a different fragment comes
     * back null.
     */
    private SettingsFragment settings;

    @Test
    public void eachCategoryStoresWhatItsReaderUses() throws Exception {
        screen = MainScreen.start();
        screen.openFromDrawer(R.string.preferences);
        // The cast holds only while opening the preferences entry leaves a `SettingsFragment` as
        // the content.
        settings = (SettingsFragment) screen.content();
        // This is the store that every reader checked at the end is built from.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen.activity);

        // Terminal: list choices, the back buffer dialog (its upper bound 10000 included), the bell dialog, cursor speed
        change(R.string.settings_key_emulation_type, "vt100");
        // The list value "Control-H" is read back later as `BackspaceMode.CtrlH`.
        change(R.string.settings_key_backspace_key, "Control-H");
        // Entering exactly 10000 checks that the upper bound is accepted; `enterInDialog` fails if
        // the dialog stays open.
        enterInDialog(R.string.settings_key_back_buffer_size, "10000");
        AlertDialog bell = click(R.string.settings_key_bell_settings);
        // Picks the second row of the bell dialog; once confirmed, it reads back as bell enabled,
        // sound on and vibration off.
        bell.getListView().performItemClick(null, 1, 1);
        bell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work so the row's summary is updated before it is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.activity.getString(R.string.settings_bell_sound),
                find(R.string.settings_key_bell_settings).getSummary().toString());
        ((SeekBarPreference) find(R.string.settings_key_cursor_speed)).onProgressChanged(null, 4, true);
        // A slider progress of 4 shows as "Fastest" here and is read back as a swipe timer of 4.
        assertEquals("Fastest", find(R.string.settings_key_cursor_speed).getSummary().toString());
        // Connection, notifications, volume keys and shake
        enterInDialog(R.string.settings_key_keep_alive_interval, "30");
        // The list hands over the string "6"; the session reads it back as the int 6.
        change(R.string.settings_key_compression_level, "6");
        change(R.string.settings_key_notification, false);
        // Turning notifications off disables the expanded-notification row; the stored false is
        // checked near the end.
        assertFalse(find(R.string.settings_key_expanded_notification).isEnabled());
        // The stored name "Key_UpArrow" comes back from `TerminalSettings` as
        // `TerminalKey.Key_UpArrow`.
        change(R.string.settings_ket_volume_up, "Key_UpArrow");
        change(R.string.settings_key_shake_action, "Increase font size");

        // Font and colour scheme in FontSettingsFragment, saved from its menu
        click(R.string.settings_key_font_settings);
        // Clicking the font row replaced the content, so `content()` now returns the font fragment
        // rather than `settings`.
        FontSettingsFragment font = (FontSettingsFragment) screen.content();
        ((Spinner) font.getView().findViewById(R.id.choose_color_scheme_spinner)).setSelection(2);
        ((Spinner) font.getView().findViewById(R.id.choose_typeface_spinner)).setSelection(1);
        // Lets the spinners' selection callbacks run before the chosen scheme is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // Records the scheme name exactly as the spinner shows it, to compare with what the
        // session reads.
        String scheme = (String) ((Spinner) font.getView().findViewById(R.id.choose_color_scheme_spinner)).getSelectedItem();
        // A true result means the activity handled the save item.
        assertTrue(shadowOf(screen.activity).clickMenuItem(R.id.save));
        // Runs the frames that follow the save, so the stored values and the navigation back are
        // in place.
        screen.frames();

        // Built only now, so it reads every value stored above.
        SshTerminalSession session = new SshTerminalSession(prefs, screen.activity.getAssets(), null, null, 1f);
        assertEquals("vt100", session.getEmulation());
        assertEquals(com.valmenex.terminal.settings.TerminalSettings.BackspaceMode.CtrlH,
                session.getTerminalSettings().getBackspaceMode());
        // The upper bound 10000 entered in the dialog comes through unchanged.
        assertEquals(10000, session.getBackBufferSize());
        assertEquals(4, session.getSwipeTimer());
        assertEquals(30, session.getKeepAliveInterval());
        assertEquals(6, session.getCompressionLevel());
        assertEquals(scheme, session.getColorScheme());
        // Typeface position 1 is stored as this asset path under "fontTerminal".
        assertEquals("fonts/Roboto-Medium.ttf", prefs.getString("fontTerminal", null));
        // Reads the key and bell choices from the same preferences.
        TerminalSettings terminal = new TerminalSettings(prefs);
        assertEquals(TerminalKey.Key_UpArrow, terminal.getVolumeUpAction().getTerminalKey());
        assertEquals(KeyBinding.ControlAction.IncreaseFontSize, terminal.getShakeAction().getControlAction());
        assertTrue(terminal.isBellEnabled() && !terminal.isBellVibration() && terminal.isBellSound());
        assertFalse(prefs.getBoolean("notification", true));

        // Support: "rate" opens the app's store page
        settings = (SettingsFragment) screen.content();
        // The rate row's click starts an activity instead of opening a dialog, so the returned
        // dialog is ignored.
        click(R.string.settings_key_rate_it);
        // `getNextStartedActivity` returns the intent the click started; its data must be the
        // store URI built from this package name.
        assertEquals("market://details?id=" + screen.activity.getPackageName(),
                shadowOf(screen.activity).getNextStartedActivity().getDataString());
    }

    /**
     * Looks up the key string of the resource in the current `settings` fragment.
     */
    private Preference find(int keyRes) {
        return settings.findPreference(screen.activity.getString(keyRes));
    }

    /** A choice made in a list, check box or slider reaches the row's change listener as Android hands it over. */
    private void change(int keyRes, Object value) {
        // Fires the row's change listener directly without going through its widget. The value's
        // type must match the row: a String for lists and a Boolean for check boxes.
        Preference preference = find(keyRes);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Runs the click listener, lets the frames run, then returns the newest alert dialog. If the
     * click opened no dialog, that may be an older dialog.
     */
    private AlertDialog click(int keyRes) {
        Preference preference = find(keyRes);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        screen.frames();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the text into the row's dialog and presses OK.
     */
    private void enterInDialog(int keyRes, String text) {
        AlertDialog dialog = click(keyRes);
        ((EditText) dialog.findViewById(R.id.editTextPreference)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog being closed is what shows the positive button took the value.
        assertFalse(dialog.isShowing());
    }
}
