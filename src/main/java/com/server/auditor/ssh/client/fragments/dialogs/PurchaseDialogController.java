/*
 * Decides at launch whether to offer the purchase dialog and shows it at most once. It reads a
 * launch counter from default shared preferences that it never writes itself, and it records its
 * own shown flag in the same store. It then opens the given fragment through the activity's
 * support fragment manager.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.server.auditor.ssh.client.app.SessionStorage;

/**
 * Offers the purchase dialog once, at a launch from the fifth on, to a user without Pro.
 */
public class PurchaseDialogController {

    /**
     * Only read here; the count has to be raised elsewhere for the dialog ever to appear.
     */
    private static final String LAUNCH_COUNT = "com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count";
    private static final String PURCHASE_DIALOG_SHOWN = "purchase_dialog_shown_at_launch";
    /**
     * Compared with <, so a count of 4 skips the dialog and a count of 5 or more allows it.
     */
    private static final int LAUNCHES_BEFORE_DIALOG = 5;

    private final FragmentActivity activity;
    private final SharedPreferences preferences;

    public PurchaseDialogController(FragmentActivity activity) {
        this.activity = activity;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * @return whether the dialog was shown
     */
    public boolean showPurchaseDialogIfDue(PurchaseDialogFragment purchaseFragment) {
        // Any one condition is enough to skip: sync already enabled, shown before, too few
        // launches, or the fragment already added, which keeps a second copy from being shown.
        if (SessionStorage.getInstance().isSyncEnabled()
                || preferences.getBoolean(PURCHASE_DIALOG_SHOWN, false)
                || preferences.getInt(LAUNCH_COUNT, 0) < LAUNCHES_BEFORE_DIALOG
                || purchaseFragment.isAdded()) {
            return false;
        }
        // Marked as shown before show() is called, so the flag holds even if the dialog is closed
        // at once.
        preferences.edit().putBoolean(PURCHASE_DIALOG_SHOWN, true).apply();
        // The flow name is set before showing so the fragment has it when it starts.
        purchaseFragment.setFlowName("Launch Flow");
        purchaseFragment.show(activity.getSupportFragmentManager(), "dialog_purchase");
        return true;
    }
}
