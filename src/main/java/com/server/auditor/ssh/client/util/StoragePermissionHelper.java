/*
 * Checks and requests external-storage write permission. Below API 23 no runtime check exists, so
 * the permission counts as granted. Requests go through a support Fragment, so the result reaches
 * that fragment's onRequestPermissionsResult with the given request code.
 */
package com.server.auditor.ssh.client.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;

import com.server.auditor.ssh.client.R;

public class StoragePermissionHelper {
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < 23 ||
                android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When a rationale should be shown, a Snackbar asks first and its Allow action sends the
     * request. If the fragment has no view, nothing is shown and nothing is requested. Otherwise
     * the request is sent at once.
     */
    @TargetApi(23)
    public static void requestStoragePermission(final Fragment fragment, final int requestCode) {
        if (fragment.shouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (fragment.getView() != null)
                Snackbar.make(fragment.getView(), R.string.storage_permission, Snackbar.LENGTH_LONG)
                        .setAction(R.string.allow, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragment.requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                            }
                        })
                        .show();
        } else {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }
}
