/*
 * Runs the startup data migration from static state. mergeOldData stores the context, the default
 * shared preferences and a KeyStorage built on them, and only then calls startLoading, so every
 * other method depends on it having run first. startLoading migrates keys, then takes one of two
 * branches depending on whether both saved account strings are non-empty, and finishes by
 * migrating groups. In the signed-out branch the local encryption key is either decoded from
 * storage or derived again from the device id.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.encryption.KeyStorage;
import com.server.auditor.ssh.client.encryption.SecretKeyProvider;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;
import com.server.auditor.ssh.client.keygen.handler.KeyCreator;
import com.server.auditor.ssh.client.util.MigrationUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import javax.crypto.SecretKey;

public final class DataLoadingHelper {
    private static Context mContext;
    private static KeyStorage mKeyStorage;
    private static SharedPreferences mSharedPreferences;

    private DataLoadingHelper() {}

    public static void mergeOldData(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mKeyStorage = new KeyStorage(mSharedPreferences);

        startLoading();
    }

    private static void startLoading() {
        EncryptionUtils.migrateKeys(mContext);
        // Both SA_KEY and SA_USERNAME must be non-empty; one alone counts as signed out.
        if (isLocalProModeActive()) {
            SessionStorage.getInstance().setLoggedIn(true);
            initializeUserProfile();
        } else {
            // commit writes synchronously, so the flag is saved before the session flags below
            // change.
            mSharedPreferences.edit().putBoolean("is_widget_enabled", false).commit();
            SessionStorage.getInstance().setSyncEnabled(false);
            SessionStorage.getInstance().setLoggedIn(false);
            // The local key is set up only in this branch; the signed-in branch goes to the
            // profile request instead.
            generateSecretKeyForLocalStorage(false);
        }

        MigrationUtils.migrateGroups(mContext);
    }

    private static void generateSecretKeyForLocalStorage(final boolean logout) {
        final SecretKeyProvider keyProvider = new SecretKeyProvider();
        String key = mKeyStorage.getKey(KeyStorage.KeyType.LOCAL);
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an android id the key comes from the same fixed seed as SessionStorage.getLocalKey
        deviceId = TextUtils.isEmpty(deviceId) ? "FALLBACK_SEED_PLACEHOLDER" : deviceId;
        // A stored key that is missing, or that decodes to anything other than 32 bytes (a 256-bit
        // AES key), is replaced by deriving a new one from the device id. The KeyCreator listener
        // stores it under KeyType.LOCAL and calls afterKeyGenerated.
        if (TextUtils.isEmpty(key)) {
            keyProvider.setListener(new KeyCreator(KeyStorage.KeyType.LOCAL, mKeyStorage, new KeyStoredListener() {
                @Override
                public void onKeyStored() {
                    afterKeyGenerated(logout);
                }
            }));
            keyProvider.deriveKeyAsync(deviceId);
        } else {
            AppLogger.debug("SplashScreen", "local key found");
            SecretKey secretKey = keyProvider.hexToAesKey(key);
            // The analytics event reports the bad length, using 0 when hexToAesKey returned null,
            // before the key is derived again.
            if (secretKey == null || secretKey.getEncoded().length != 32) {
                AnalyticsTracker.getInstance()
                        .sendEvent("BUG_SEARCH", "Loading From Splash Screen",
                                String.format("Secret Key Length = %d", secretKey == null ? 0 : secretKey.getEncoded().length), 0L);

                keyProvider.setListener(new KeyCreator(KeyStorage.KeyType.LOCAL, mKeyStorage, new KeyStoredListener() {
                    @Override
                    public void onKeyStored() {
                        afterKeyGenerated(logout);
                    }
                }));
                keyProvider.deriveKeyAsync(deviceId);
            } else {
                // A valid stored key goes straight into SessionStorage, and afterKeyGenerated runs
                // on this thread without waiting for any listener.
                SessionStorage.getInstance().setLocalKey(secretKey);
                afterKeyGenerated(logout);
            }
        }

    }

    /**
     * Loads the API key into SessionStorage before the profile request is made.
     */
    private static void initializeUserProfile() {
        SessionStorage.getInstance().loadApiKey(mSharedPreferences);
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
    }

    private static void afterKeyGenerated(boolean logout) {
        AppLogger.debug("DataLoadingHelper", "Key was generated");
    }

    private static boolean isLocalProModeActive() {
        return !TextUtils.isEmpty(mSharedPreferences.getString("SA_KEY", ""))
                && !TextUtils.isEmpty(mSharedPreferences.getString("SA_USERNAME", ""));
    }
}
