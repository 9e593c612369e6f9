/*
 * Wraps one ProgressDialog that is created in the constructor and kept for the wrapper's whole
 * life. All settings are fixed at construction except the dim amount.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner progress dialog with a title and message, shown and dismissed by its owner.
 */
public class ProgressDialogWrapper {

    private final ProgressDialog dialog;

    public ProgressDialogWrapper(Context context, String message) {
        // Short form with no title and not cancelable, so only dismiss can close it.
        this(context, "", message, false);
    }

    public ProgressDialogWrapper(Context context, String title, String message, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        // Touching outside follows the same flag as Back, so a cancelable dialog can be closed
        // either way.
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setDimAmount(float amount) {
        // The window can be null, in which case the call does nothing.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(amount);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Checking first makes repeated dismiss calls harmless.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
