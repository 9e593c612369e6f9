/*
 * Registers the device with Google Cloud Messaging and reports the id through a
 * RegistrationCallback. register first tries the id saved in private SharedPreferences, which
 * counts only if it was stored under the current app version code. Otherwise a RegisterTask
 * fetches a new id off the main thread, saves it together with the version, and reports back on
 * the main thread. setCallback has to come before register, because a stored id is reported
 * synchronously inside register and a null callback drops the result.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

class GcmRegistrar implements PushRegistrar {

    private Context context;
    private GoogleCloudMessaging gcm;
    /**
     * Null until register runs; an empty string afterwards means no usable stored id was found.
     */
    private String registrationId;
    private RegistrationCallback callback;

    public GcmRegistrar(Context context) {
        this.context = context;
    }

    @Override
    public boolean checkPlayServices(Activity activity) {
        final int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (connectionResult != ConnectionResult.SUCCESS) {
            // A recoverable error gets Play services' own dialog, and any other error finishes the
            // activity; both paths return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(connectionResult)) {
                GooglePlayServicesUtil.getErrorDialog(connectionResult, activity, 9000)
                        .show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void register(Activity activity) {
        // The GCM instance is taken from the activity here; the background task falls back to the
        // context only if this has not run.
        gcm = GoogleCloudMessaging.getInstance(activity);
        registrationId = getStoredRegistrationId(context);
        if (registrationId.isEmpty()) {
            registerInBackground();
        } else {
            if (callback != null) {
                callback.onRegistrationComplete(getRegistrationId());
            }
        }
    }

    public String getRegistrationId() {
        return registrationId;
    }

    @Override
    public void setCallback(RegistrationCallback callback) {
        this.callback = callback;
    }

    private void registerInBackground() {
        // The 0 is the delay in milliseconds that doRegister reads, so registration starts at
        // once.
        new RegisterTask().execute(0);
    }

    // A stored id is only valid for the app version it was registered with
    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Example: an id stored under version code 12 is dropped after an update to 13, which
        // forces a fresh registration.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) {
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getPreferences(Context context) {
        // The preferences file is named after this class's simple name, which scopes the saved id
        // to this class.
        return context.getSharedPreferences(
                getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turned into an unchecked exception, so register and storeRegistrationId need no
            // handling but will fail with it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getPreferences(context);
        int appVersion = getAppVersion(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        // The version is saved next to the id so that getStoredRegistrationId can reject the id
        // after an app update.
        editor.putInt("appVersion", appVersion);
        // apply writes asynchronously and does not block the background thread on disk.
        editor.apply();
    }

    class RegisterTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            return doRegister(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onRegisterResult(aBoolean);
        }

        // The first parameter is a delay in milliseconds before registering
        protected Boolean doRegister(Integer... params) {
            try {
                // An interrupted sleep is only logged, and registration goes ahead anyway.
                Thread.sleep(params[0] != null ? params[0] : 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Boolean success = true;
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                // Any exception from registering or storing counts as failure. If only storing
                // failed, registrationId may already hold the new id.
                registrationId = gcm.register("YOUR_GCM_SENDER_ID");
                storeRegistrationId(context, registrationId);
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        /**
         * Runs on the main thread after doInBackground, so the callback is always invoked there.
         */
        protected void onRegisterResult(Boolean success) {
            if (callback != null) {
                if (success) {
                    callback.onRegistrationComplete(getRegistrationId());
                } else {
                    callback.onRegistrationFailed();
                }
            }
        }
    }
}
