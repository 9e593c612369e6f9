/*
 * Builds a three-item checklist dialog for the terminal bell. The initial checks come from default
 * shared preferences, and each defaults to true when absent. Taps only update a local array, and
 * OK hands that array to the listener, so the dialog never writes preferences itself and Cancel
 * discards the edits. The listener has to be set before OK is pressed for the choice to reach
 * anyone.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;

/**
 * Lets the user turn the terminal bell on or off and choose vibration and sound for it; the
 * stored choices are checked at start and the listener gets the ones confirmed.
 */
public class BellSettingsDialog {

    public interface Listener {
        void onSettingsConfirmed(boolean isBellEnabled, boolean isBellVibrate, boolean isBellSound);
    }

    private final Context context;
    /**
     * Optional; when it is null, OK just closes the dialog and nothing is reported.
     */
    private Listener listener;

    public BellSettingsDialog(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Preferences are read each time a dialog is created, so a new dialog reflects values saved
     * since the last one.
     */
    public Dialog createDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Final array so the anonymous listeners can both change and read it; index 0 is enabled,
        // 1 is vibration and 2 is sound, matching the order of items below.
        final boolean[] checked = {
                preferences.getBoolean("bell_settings", true),
                preferences.getBoolean("bell_vibration", true),
                preferences.getBoolean("bell_sound", true)
        };
        CharSequence[] items = {
                context.getString(R.string.settings_bell_enabled),
                context.getString(R.string.settings_bell_vibration),
                context.getString(R.string.settings_bell_sound)
        };
        return new AlertDialog.Builder(context)
                .setTitle(R.string.settings_bell_title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the tapped item's position and the same index into checked; for
                        // example, unticking vibration sets checked[1] to false.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Reports the states at the moment OK is pressed, including untouched
                            // items that still hold their stored values.
                            listener.onSettingsConfirmed(checked[0], checked[1], checked[2]);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
