/*
 * Static helpers shared across the app. They read package information, check connectivity and
 * prompt for Wi-Fi settings when offline, format user@host:port labels, and reset the first-time
 * analytics flags kept in shared preferences.
 */
package com.server.auditor.ssh.client.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;

import java.net.URI;

public class AppUtils {

    /**
     * Returns "" when the package cannot be found, so the result is never the exception.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return version;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, as in airplane mode, counts as unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns true at once when online. When offline it shows the dialog and returns false
     * immediately, and the user's later choice never changes that return value.
     */
    public static boolean checkNetworkOrShowDialog(final Context context) {
        if (!isNetworkAvailable(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ConfirmationDialogs confirmationDialogs = new ConfirmationDialogs(builder);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts, by opening Wi-Fi settings. The negative
                    // button shares this listener and simply closes the dialog. A missing settings
                    // activity is caught so the tap cannot crash.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            };
            AlertDialog alertDialog = confirmationDialogs.wirelessConnectingDialog().
                    setPositiveButton(android.R.string.yes, listener).
                    setNegativeButton(android.R.string.no, listener).
                    create();
            alertDialog.show();
            return false;
        }
        return true;
    }

    /**
     * The port appears only when it is non-null, positive, not 22 and a username is present.
     * Examples: ("h","u",2222) gives "u@h:2222", ("h",null,2222) gives "h" with the port dropped,
     * and ("h","u",22) gives "u@h".
     */
    public static String formatAddress(String hostname, String username, Integer port) {
        String address;

        if (port != null && port != 22 && port > 0) {
            if (!TextUtils.isEmpty(username))
                address = String.format("%s@%s:%d", username, hostname, port);
            else
                address = hostname;
        } else {
            if (!TextUtils.isEmpty(username))
                address = String.format("%s@%s", username, hostname);
            else
                address = hostname;
        }

        return address;
    }

    /**
     * URI.getPort returns -1 when the URI has no port, and the port check above leaves -1 out.
     */
    public static String formatUriAddress(URI uri) {
        return formatAddress(uri.getHost(), uri.getUserInfo(), uri.getPort());
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Returns null rather than throwing when the package lookup fails, after reporting it to
     * Crashlytics, so callers must handle null.
     */
    public static Long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Sets all eight flags to true so each tracked one-time event is sent again. Each flag is
     * written through its own editor and asynchronous apply.
     */
    public static void resetAnalyticsFlags(SharedPreferences rootPrefs) {
        rootPrefs.edit().putBoolean("should_send_sidebar_open_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_purchase_dialog_open_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_fist_terminal_connection_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_fist_host_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_fist_ssh_session_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_fist_telnet_session_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_fist_local_session_event", true).apply();
        rootPrefs.edit().putBoolean("should_send_first_group_created_event", true).apply();
    }

}
