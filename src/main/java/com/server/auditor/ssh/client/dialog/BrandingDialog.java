/*
 * Shows the rename notice a single time, using a boolean flag in default shared preferences to
 * remember that it was shown.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;

/**
 * Tells once, at a launch, about the app's new name and look.
 */
public class BrandingDialog {

    /**
     * Once this flag is true, every later call returns false without showing anything.
     */
    private static final String SHOWN_KEY = "branding_dialog_shown";

    private final Context context;

    public BrandingDialog(Context context) {
        this.context = context;
    }

    /**
     * Returns true when the dialog was shown now, false when it had been shown before.
     */
    public boolean showBrandingDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(SHOWN_KEY, false)) {
            return false;
        }
        // The flag is written before the dialog is shown, so a launch that ends before the user
        // dismisses it still counts as shown.
        preferences.edit().putBoolean(SHOWN_KEY, true).apply();
        new AlertDialog.Builder(context)
                .setTitle(R.string.branding_dialog_title)
                .setMessage(R.string.branding_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }
}
