/*
 * A single static helper shows a save-or-cancel question; only the save button runs the caller's
 * listener, passing the dialog and the button id, and cancel just closes it.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;

/**
 * Asks whether to save an item whose title is already used; the listener runs on confirmation.
 */
public class RepeatDialog {

    public static void showRepeatDialog(Context context, DialogInterface.OnClickListener confirmListener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.repeat_dialog_title)
                .setMessage(R.string.repeat_dialog_message)
                .setPositiveButton(R.string.save, confirmListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
