/*
 * Deletes an SSH key through the key API adapter, asking for confirmation first when the key is
 * still used by connections. Without related connections the key is deleted at once, and
 * isObserverMustInform decides whether the callback hears about it. With related connections a
 * dialog lists them, and only the positive button deletes. That path always notifies the callback,
 * whatever flag was passed. setCallback must be called before any deletion that notifies.
 */
package com.server.auditor.ssh.client.fragments.sshkeys;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;

import java.util.List;

public class SshKeyDeleter {
    private SshKeyDBAdapter keyDbAdapter;
    private SshKeyApiAdapter keyApiAdapter;

    private AlertDialog.Builder dialogBuilder;
    private KeyDeletionListener callback;

    public SshKeyDeleter(AlertDialog.Builder dialogBuilder) {
        AdapterRegistry ar = AdapterRegistry.getInstance();

        keyDbAdapter = ar.getSshKeyDBAdapter();
        keyApiAdapter = ar.getSshKeyApiAdapter();
        this.dialogBuilder = dialogBuilder;
    }

    public void deleteKey(final KeyGroupModel keyGroup, final boolean isObserverMustInform) {
        if (keyGroup == null)
            throw new IllegalArgumentException("I can not delete null ssh key");

        List<Connection> listOfRelatedConnection = keyGroup.getConnections();

        // A null or empty connection list counts as unused and skips the confirmation.
        if (listOfRelatedConnection != null && !listOfRelatedConnection.isEmpty()) {
            ConfirmationDialogs confirmationDialogs = new ConfirmationDialogs(dialogBuilder);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The confirmed path passes true, so the callback fires even if the
                            // caller asked not to be informed.
                            deleteKeyById(keyGroup.getSortIndex(), true);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            break;
                    }
                    dialog.cancel();
                    dialog.dismiss();
                }
            };

            confirmationDialogs
                    .deleteKeysDialog(keyGroup.getLabel(), listOfRelatedConnection)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .create()
                    .show();
        } else {
            // The key group's sort index is used as its local database id.
            deleteKeyById(keyGroup.getSortIndex(), isObserverMustInform);
        }
    }

    public void deleteKeyById(long id, boolean isObserverMustInform) {
        // The model is looked up by local id and then deleted through the API adapter, not
        // directly in the database.
        keyApiAdapter.deleteItem(keyDbAdapter.getItemByLocalId(id));

        if (isObserverMustInform)
            callback.onKeyDeleted();
    }

    public void setCallback(KeyDeletionListener callback) {
        this.callback = callback;
    }

    public KeyDeletionListener getCallback() {
        return callback;
    }

    public interface KeyDeletionListener {
        void onKeyDeleted();
    }
}
