/*
 * Turns a sync rejection into a dialog that names the object type and the server's error text.
 * Reload calls reloadAllData on the given helper, while Cancel only closes the dialog.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;

/**
 * Shows an object the server refused during sync and offers to reload all data from the server.
 */
public class MergeIssueDialog {

    private final Context context;

    public MergeIssueDialog(Context context) {
        this.context = context;
    }

    public void showMergeIssue(BulkBadRequest error, final SyncServiceHelper syncServiceHelper) {
        // A null error still shows the dialog with its title and buttons, but with an empty
        // message.
        String message = error == null ? "" : context.getString(R.string.merge_issue_message,
                error.getObjectType(), error.getErrorMessage());
        new AlertDialog.Builder(context)
                .setTitle(R.string.merge_issue_title)
                .setMessage(message)
                .setPositiveButton(R.string.merge_issue_reload, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The helper is captured when the dialog is shown and is used only if the
                        // user chooses reload.
                        syncServiceHelper.reloadAllData();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
