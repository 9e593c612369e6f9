/*
 * Exports one stored SSH key to files on external storage. show first checks that storage is
 * mounted, then offers an editable path prefilled with the key's label under the storage root. OK
 * runs export, passes the outcome to KeyExporter.reportExport and shows a success or failure
 * toast. export creates missing parent folders, writes the private key and then the public key
 * beside it, and turns any IOException into false.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.keyformat.KeyExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asks for a file path and writes the key there: the private key to the path and, when the key
 * has one, the public key beside it with ".pub" added.
 */
public class ExportKeyDialog {

    private final Context context;
    private final SshKeyDBModel key;

    public ExportKeyDialog(Context context, SshKeyDBModel key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Compares the current storage state with MEDIA_MOUNTED, so read-only or removed storage
     * counts as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void show() {
        if (!isExternalStorageMounted()) {
            Toast.makeText(context, R.string.sd_card_not_available, Toast.LENGTH_LONG).show();
            // Stops before any dialog is built, so the user sees only the toast.
            return;
        }
        final EditText pathInput = new EditText(context);
        pathInput.setSingleLine(true);
        // A key labelled "work" is prefilled as the storage root path followed by "/work"; the
        // user can edit it freely.
        pathInput.setText(new File(Environment.getExternalStorageDirectory(), key.getLabel()).getAbsolutePath());

        new AlertDialog.Builder(context)
                .setTitle(R.string.export_key_to_file_title)
                .setView(pathInput)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed, so a path of only spaces becomes empty
                        // and export returns false.
                        boolean succeed = export(pathInput.getText().toString().trim());
                        KeyExporter.reportExport(succeed);
                        Toast.makeText(context, succeed ? R.string.export_key_to_file_succeed
                                : R.string.export_key_to_file_failed, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Returns true only when every write finished; a failure on the public key returns false even
     * though the private key file was already written.
     */
    private boolean export(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        try {
            File file = new File(path);
            if (file.getParentFile() != null) {
                // Creates any missing folders on the way; the result is not checked, and a folder
                // that could not be made shows up as an IOException from the write below.
                file.getParentFile().mkdirs();
            }
            writeFile(file, key.getPrivateKey());
            // Keys without a public part produce only the private key file; a key that has one
            // writes "keys/work" and also "keys/work.pub".
            if (!TextUtils.isEmpty(key.getPublicKey())) {
                writeFile(new File(path + ".pub"), key.getPublicKey());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overwrites an existing file, using the platform default charset for the bytes; the stream is
     * closed in finally, so it is released even when write throws.
     */
    private static void writeFile(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes());
        } finally {
            out.close();
        }
    }
}
