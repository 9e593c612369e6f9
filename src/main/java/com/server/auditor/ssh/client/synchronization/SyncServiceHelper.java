/*
 * Each public request builds an Intent for SyncIntentService with an action string, the request's
 * extras and one shared ResultReceiver, then starts the service. Authenticated requests also carry
 * the stored API key when there is one. The sync requests run only when the session is logged in
 * with sync enabled. Every result comes back on the main looper and goes to all listeners added
 * with addListener, whichever request of this helper it answers.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts SyncIntentService with an action and its extras, and hands every result the service
 * sends back to the registered listeners on the main thread.
 */
public class SyncServiceHelper {

    private final Context mContext;
    private final List<SyncCallbackResultReceiver> mListeners = new ArrayList<>();

    /**
     * Bound to the main looper, so listeners run on the UI thread whatever thread the service
     * replies from.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Iterating a copy lets a listener add or remove listeners during its callback without
            // a ConcurrentModificationException.
            for (SyncCallbackResultReceiver listener : new ArrayList<>(mListeners)) {
                listener.onServiceCallback(resultCode, resultData);
            }
        }
    };

    public SyncServiceHelper(Context context) {
        // The application context keeps the helper from holding on to a caller's Activity, and
        // startService still works after that caller is gone.
        mContext = context.getApplicationContext();
    }

    /**
     * Whether SSH keys and identities take part in sync (on unless the user turned it off).
     */
    public static boolean isIdentitySynced() {
        Context context = TermiusApplication.getAppContext();
        // The preference key comes from resources, so the settings screen and this check read the
        // same entry.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.settings_key_sync_identities), true);
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        // A duplicate add is ignored, so each listener gets a result once and one removeListener
        // is enough.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        mListeners.remove(listener);
    }

    public void startLogin(String username, String passwordHash) {
        // With a null token, loginExtras adds no token extra.
        startLogin(username, passwordHash, null);
    }

    public void startLogin(String username, String passwordHash, String pushToken) {
        // Login and the other requests made before a session pass false, so no API key is attached
        // even when one is stored.
        startService("action_login", loginExtras(username, passwordHash, pushToken), false);
    }

    public void startReLogin(String username, String passwordHash) {
        // A relogin never sends a push token.
        startService("action_relogin", loginExtras(username, passwordHash, null), false);
    }

    public void checkUserName(String username) {
        Bundle extras = new Bundle();
        extras.putString("bundle_username", username);
        startService("action_check_username", extras, false);
    }

    public void registration(User user) {
        startService("action_registration", userExtras(user), false);
    }

    public void resetPassword(String email) {
        // The email is wrapped in a User, so the service reads it from the same user extra that
        // registration uses.
        startService("action_reset_password", userExtras(new User(email)), false);
    }

    public void getUserProfile() {
        startService("action_get_user_profile", new Bundle(), true);
    }

    public void getUSerSubscriptionInfo() {
        startService("action_get_user_subscription_info", new Bundle(), true);
    }

    public void activateDevice() {
        startService("action_activate_current_mobile_device", new Bundle(), true);
    }

    public void deactivateDevice() {
        startService("action_deactivate_current_mobile_device", new Bundle(), true);
    }

    /**
     * Sends changed settings; only an account with sync enabled keeps its settings on the server.
     */
    public void putSettings(SASettings settings) {
        // The same check as isSyncAllowed; putSettingsFirstly skips it.
        if (SessionStorage.getInstance().isLoggedIn() && SessionStorage.getInstance().isSyncEnabled()) {
            putSettingsFirstly(settings);
        }
    }

    /**
     * Sends the device's settings to a newly registered account, before its profile is known.
     */
    public void putSettingsFirstly(SASettings settings) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_sa_settings", settings);
        startService("action_put_settings", extras, true);
    }

    /**
     * Sends local changes and merges the server's answer, then fetches the account settings.
     */
    public void startFullSync() {
        if (isSyncAllowed()) {
            // Both are started one after the other, full sync first.
            startService("action_full_sync", new Bundle(), true);
            startService("action_get_settings", new Bundle(), true);
        }
    }

    /**
     * Fetches the changes made since the last sync.
     */
    public void startPartialSync() {
        if (isSyncAllowed()) {
            startService("action_get_bulk_with_last_synced", new Bundle(), true);
        }
    }

    /**
     * Drops the local synced data and loads everything again from the server.
     */
    public void reloadAllData() {
        if (isSyncAllowed()) {
            startService("action_reload_all_data", new Bundle(), true);
        }
    }

    public void requestChangeUsername(String newUsername) {
        // The new username travels in the user extra, as the email does in resetPassword.
        startService("action_change_username", userExtras(new User(newUsername)), true);
    }

    public void requestVerifyEmail() {
        startService("action_verify_email", new Bundle(), true);
    }

    public void postRestoreSubscription(RestoreSubscription restoreSubscription) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_restore_subscription", restoreSubscription);
        startService("action_restore_subscription", extras, true);
    }

    /**
     * @param changePasswordJson the ChangePasswordModel as JSON
     */
    public void changePassword(String changePasswordJson) {
        Bundle extras = new Bundle();
        extras.putString("bundle_change_password_object", changePasswordJson);
        startService("action_change_password", extras, true);
    }

    public void regenerateCryptoSpecs() {
        startService("action_regenerate_crypto_specs", new Bundle(), true);
    }

    private boolean isSyncAllowed() {
        // Both conditions are needed, so a logged-in user with sync off gets no requests from the
        // three sync methods.
        return SessionStorage.getInstance().isLoggedIn() && SessionStorage.getInstance().isSyncEnabled();
    }

    private static Bundle loginExtras(String username, String passwordHash, String pushToken) {
        Bundle extras = new Bundle();
        extras.putString(User.BUNDLE_USERNAME, username);
        // The caller supplies the password hash; this helper does no hashing.
        extras.putString(User.BUNDLE_PASSWORD2, passwordHash);
        // A null token leaves the key out of the bundle rather than storing null.
        if (pushToken != null) {
            extras.putString(User.BUNDLE_PUSH_TOKEN, pushToken);
        }
        return extras;
    }

    private static Bundle userExtras(User user) {
        Bundle extras = new Bundle();
        extras.putParcelable("bundle_user_object", user);
        return extras;
    }

    private void startService(String action, Bundle extras, boolean authenticated) {
        Intent intent = new Intent(mContext, SyncIntentService.class);
        intent.setAction(action);
        intent.putExtras(extras);
        // Every intent carries the same receiver, which is how results reach mListeners.
        intent.putExtra("bundle_result_receiver", mResultReceiver);
        // Without a stored key an authenticated request is still started, just with no key extra.
        if (authenticated && SessionStorage.getInstance().getApiKey() != null) {
            intent.putExtra("bundle_api_key", SessionStorage.getInstance().getApiKey());
        }
        // This only starts the service; results arrive later through mResultReceiver, not as a
        // return value.
        mContext.startService(intent);
    }
}
