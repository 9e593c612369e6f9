/*
 * Hands SSH keys to other Android components: it opens the key screen, shows the upload dialog, or
 * exports a key. An export writes the public and private key text as two files into a cache
 * directory on external storage and offers them through a multi-file share chooser. Export results
 * are sent as an analytics event. exportKey recreates the directory on each call, so clearCache
 * can run before or after it.
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.dialog.ExportKeyDialog;
import com.server.auditor.ssh.client.keymanager.SshKeyExpActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.Validate;

public class KeyExporter {

    /**
     * Fixed absolute path, built once from the external storage root when the class loads.
     */
    private static final String CACHE_DIR;

    static {
        CACHE_DIR = Environment.getExternalStorageDirectory()
                + File.separator + "Termius" + File.separator + "SshKeys"
                + File.separator + "Cache";
    }

    public static void startKeyActivity(Context context, SshKeyDBModel sshKeyDBModel, long id){
        // Validate.notNull throws NullPointerException here, before the model is put into the
        // intent.
        Validate.notNull(sshKeyDBModel);
        Intent intent = new Intent(context, SshKeyExpActivity.class);
        // These extra keys must match the names the receiving activity reads.
        intent.putExtra("ssh_key_extra", sshKeyDBModel);
        intent.putExtra("idOfKeyOfDataBase", id);
        context.startActivity(intent);
    }

    public static void uploadKey(Context context, SshKeyDBModel sshKeyDBModel){
        new ExportKeyDialog(context,sshKeyDBModel).show();
    }

    public static void exportKey(Context context, SshKeyDBModel sshKeyDBModel) {
        // Without mounted storage nothing is written, but the failure is still reported.
        if (!ExportKeyDialog.isExternalStorageMounted()) {
            reportExport(false);
            return;
        }

        String labelofKey = sshKeyDBModel.getLabel();
        Log.d("label", sshKeyDBModel.getLabel());

        // The mkdirs result is ignored; a directory that could not be made only shows up later as
        // a missing file.
        new File(CACHE_DIR).mkdirs();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        File file;

        // The public key goes to "<label>.pub" and the private key to "<label>".
        file = writeCacheFile(labelofKey + ".pub", sshKeyDBModel.getPublicKey().getBytes());
        // Only files that exist are shared, so the chooser may get two, one or no attachments.
        if (file != null && file.exists()) {
            uris.add(Uri.fromFile(file));
        }

        file = writeCacheFile(labelofKey, sshKeyDBModel.getPrivateKey().getBytes());
        if (file != null && file.exists()) {
            uris.add(Uri.fromFile(file));
        }

        Intent send = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        send.setType("*/*");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // "Email:" is only the chooser title; any app that accepts ACTION_SEND_MULTIPLE can take
        // the files.
        context.startActivity(Intent.createChooser(send, "Email:"));
        // Counted as success once the chooser starts, whichever files were written and whether or
        // not the user shares them.
        reportExport(true);
    }

    public static void reportExport(boolean succeed) {
        String action = succeed? "Export Key Succeed":"Export Key Failed";
        AnalyticsTracker.getInstance().sendEvent("Keychain","Key Exported",action, (long)0);
    }

    private static File writeCacheFile(String fileName, byte[] data) {
        File file = new File(CACHE_DIR, fileName);
        // Rejects names that resolve outside the cache directory, such as a label starting with
        // "../" or one containing a separator that adds a subfolder; the caller then skips that
        // file.
        if (!isInCacheDir(file)) {
            return null;
        }
        try {
            // Write errors are only logged and the File is still returned; the caller's exists
            // check decides whether it is shared.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    private static boolean isInCacheDir(File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            // Canonical paths resolve ".." and symbolic links, so the real directories are
            // compared; any IOException counts as outside.
            return parent != null && parent.equals(new File(CACHE_DIR).getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static void clearCache() {
        File dir = new File(CACHE_DIR);
        String[] children;

        if (dir.isDirectory()) {
            children = dir.list();
            // list returns null on an I/O error, and then the directory itself is left in place.
            if(children == null) return;
            for (int i = 0; i < children.length; i++) {
                // Only direct children are deleted, which is enough because writeCacheFile creates
                // no subdirectories.
                new File(dir, children[i]).delete();
            }
        }
        // Fails silently if any child is still there.
        dir.delete();
    }

}
