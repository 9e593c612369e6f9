/*
 * Shared by the detail fragments: builds the texts shown for a history entry and runs the delete
 * confirmation that removes an entry.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.TimeUtils;

import java.util.Date;

public class HistoryHelper {

    /**
     * One listener serves both buttons. OK pops the fragment, closes any session for the host and
     * deletes its history row by history id. Either button then cancels and dismisses the dialog.
     */
    public static void showDeleteConfirmation(final Fragment fragment, final UsedHost usedHost, String historyTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
        ConfirmationDialogs dlg = new ConfirmationDialogs(builder);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    fragment.getFragmentManager().popBackStack();
                    SessionManager.getInstance().closeSession(usedHost);
                    AdapterRegistry.getInstance().getHistoryDBAdapter().removeItemByLocalId(usedHost.getHistoryId());
                }

                dialog.cancel();
                dialog.dismiss();
            }
        };
        dlg.deleteRecentConnectionDialog(historyTitle)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Fills the keys the fragments read: relative_date is a day label for the creation time,
     * history_time is the time of day, and history_item_title is
     * R.string.history_item_title_related formatted with title, time and relative date as its
     * three arguments. getCreatedAt must parse, because the resulting Date is used without a
     * check.
     */
    public static Bundle buildHistoryBundle(Context context, UsedHost usedHost) {
        Bundle historyBundle = new Bundle();
        Date connectDate = TimeUtils.parseDateTime(usedHost.getCreatedAt());
        String relativeDate = TimeUtils.getRelativeDayLabel(connectDate.getTime()).toString();
        historyBundle.putString("relative_date", relativeDate);
        String historyTime = DateUtils.formatDateTime(context, connectDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
        historyBundle.putString("history_time", historyTime);


        // Falls back to the host address when the entry has no title, so the heading never has an
        // empty title.
        String title = usedHost.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = usedHost.getAddress();
        }

        String connectionInfo = String.format(
                context.getString(R.string.history_item_title_related),
                title,
                historyTime,
                relativeDate
        );
        historyBundle.putCharSequence("history_item_title", connectionInfo);
        return historyBundle;
    }
}
