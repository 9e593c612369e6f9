/*
 * Holds the signed-in session in one process-wide object: the API key with its salts, the login,
 * sync and keep-logged-in flags, an analytics tracker, and three secret keys. The sync encryption
 * and HMAC keys are loaded lazily from hex strings in the registry's shared preferences. The local
 * key comes from the default preferences of a given context or, failing that, is derived from the
 * device identifier. Setters return this so calls can be chained. saveToBundle and
 * restoreFromBundle copy the key, the login flag and all three keys as hex strings into and out of
 * a Bundle.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.encryption.KeyStorage;
import com.server.auditor.ssh.client.encryption.SecretKeyProvider;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;
import com.server.auditor.ssh.client.keygen.handler.KeyCreator;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;

import javax.crypto.SecretKey;

public final class SessionStorage {
    /**
     * Null until loadApiKey, setApiKey or restoreFromBundle fills it; the salt getters return null
     * while it is null.
     */
    private ApiKey apiKey;
    private boolean loggedIn;
    /**
     * Sync keys, filled by loadEncryptionKey and loadHmacKey or set directly; the plain getters
     * return whatever is cached, possibly null.
     */
    private SecretKey encryptionKey;
    private SecretKey hmacKey;
    /**
     * getLocalKey assigns this only from the stored hex key; a freshly derived key is returned
     * without being stored here.
     */
    private SecretKey localKey;
    private static final byte[] fallbackKey = {0, 0, 0, 0, 0, 0, 0, 0};
    private static SessionStorage instance;
    private boolean syncEnabled;
    /**
     * Read and written only through getAdapters and setAdapters; the key-length reports below use
     * AnalyticsTracker.getInstance instead of this field.
     */
    private AnalyticsTracker adapters;
    private boolean keepLoggedIn;

    private SessionStorage() {
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SessionStorage getInstance() {
        if (instance == null) {
            instance = new SessionStorage();
        }

        return instance;
    }

    /**
     * Missing salts come back null, which getBase64Salt and getBase64HmacSalt later treat as not
     * loaded and re-read from preferences.
     */
    public void loadApiKey(SharedPreferences preferences) {
        setApiKey(new ApiKey(
                preferences.getString("SA_USERNAME", ""),
                preferences.getString("SA_KEY", ""),
                preferences.getString("SA_SALT", null),
                preferences.getString("SA_HMAC_SALT", null)
        ));
    }

    public AnalyticsTracker getAdapters() {
        return adapters;
    }

    public SessionStorage setAdapters(AnalyticsTracker adapters) {
        this.adapters = adapters;
        return this;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public SessionStorage setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        return this;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public SessionStorage setSyncEnabled(boolean synkEnabled) {
        this.syncEnabled = synkEnabled;
        return this;
    }

    public ApiKey getApiKey() {
        return apiKey;
    }

    public SessionStorage setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public SecretKey getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Reads the hex encryption key from the registry preferences and caches the converted key. If
     * conversion yields null, nothing is cached and the next call tries again.
     */
    public SecretKey loadEncryptionKey() {
        if (encryptionKey == null) {
            KeyStorage storage = new KeyStorage(AdapterRegistry
                    .getInstance()
                    .getSharedPreferences());

            String hexKey = storage.getKey(KeyStorage.KeyType.ENCRIPTION);
            SecretKeyProvider provider = new SecretKeyProvider();
            encryptionKey = provider.hexToAesKey(hexKey);
        }

        return encryptionKey;
    }

    public SecretKey getHmacKey() {
        return hmacKey;
    }

    /**
     * Same flow as loadEncryptionKey, but reads the HMAC entry; it also converts through
     * hexToAesKey.
     */
    public SecretKey loadHmacKey() {
        if (hmacKey == null) {
            KeyStorage storage = new KeyStorage(AdapterRegistry
                    .getInstance()
                    .getSharedPreferences());

            String hexKey = storage.getKey(KeyStorage.KeyType.HMAC);
            SecretKeyProvider provider = new SecretKeyProvider();
            hmacKey = provider.hexToAesKey(hexKey);
        }

        return hmacKey;
    }

    public SessionStorage setEncryptionKey(SecretKey encryptionKey) {
        this.encryptionKey = encryptionKey;
        return this;
    }

    public SessionStorage setHmacKey(SecretKey hmacKey) {
        this.hmacKey = hmacKey;
        return this;
    }

    /**
     * Returns the cached local key; otherwise tries the stored hex key from the given context's
     * default preferences; otherwise derives a new key. Derivation is blocking, so the caller
     * waits until it finishes.
     */
    public SecretKey getLocalKey(Context context) {
        if (localKey == null && context != null) {
            KeyStorage storage = new KeyStorage(PreferenceManager
                    .getDefaultSharedPreferences(context));

            String hexKey = storage.getKey(KeyStorage.KeyType.LOCAL);
            SecretKeyProvider provider = new SecretKeyProvider();
            localKey = provider.hexToAesKey(hexKey);

            // Keys are expected to be 32 bytes. A stored key of any other length is only reported
            // as an analytics event; it stays cached and is still returned.
            if (localKey != null && localKey.getEncoded().length != 32) {
                AnalyticsTracker.getInstance().sendEvent("BUG_SEARCH",
                                "Loading From GetEncryptionKeyLocal",
                                String.format("Secret Key Length = %d", localKey.getEncoded().length), 0L);
            }
        }

        if (localKey != null) {
            return localKey;

        } else {
            SecretKeyProvider provider = new SecretKeyProvider();
            KeyStorage storage = new KeyStorage(PreferenceManager
                    .getDefaultSharedPreferences(context));

            // The stored-key callback checks the cached field, not the key derived below, and its
            // only action is the same length report.
            provider.setListener(new KeyCreator(KeyStorage.KeyType.LOCAL,
                    storage,
                    new KeyStoredListener() {
                        @Override
                        public void onKeyStored() {
                            if (localKey != null &&
                                    localKey.getEncoded().length != 32) {
                                AnalyticsTracker.getInstance().sendEvent("BUG_SEARCH",
                                        "Regenerating from getEncryptionKeyLocal",
                                        String.format("Secret Key Length = %d", localKey.getEncoded().length), 0L);
                            }
                        }
                    }
            ));

            // Read from the passed context's resolver, not from the registry's cached identifier.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Without an android id the local key is derived from a fixed seed
            return provider.deriveKeyBlocking(TextUtils.isEmpty(androidId) ? "FALLBACK_SEED_PLACEHOLDER" : androidId);
        }
    }

    public SessionStorage setLocalKey(SecretKey localKey) {
        this.localKey = localKey;
        return this;
    }

    /**
     * True when there is no key object, or when either its key or its username is empty.
     */
    public boolean isApiKeyMissing() {
        return apiKey == null || TextUtils.isEmpty(apiKey.getKey()) || TextUtils.isEmpty(apiKey.getUsername());
    }

    /**
     * Requires a non-null apiKey. Updates the salt, then commits the whole key to the registry
     * preferences synchronously.
     */
    public SessionStorage setBase64Salt(String base64Salt) {
        apiKey.setBase64Salt(base64Salt);
        apiKey.saveToPreferences(AdapterRegistry
                .getInstance()
                .getSharedPreferences()
                .edit())
                .commit();
        return this;
    }

    public SessionStorage setBase64HmacSalt(String base64HmacSalt) {
        apiKey.setBase64HmacSalt(base64HmacSalt);
        apiKey.saveToPreferences(AdapterRegistry
                .getInstance()
                .getSharedPreferences()
                .edit())
                .commit();
        return this;
    }

    /**
     * Returns null when there is no apiKey. When the key has no salt yet, the stored salt is
     * re-read and written back through setBase64Salt, which commits even if the stored value is
     * also null.
     */
    public String getBase64Salt() {
        String base64Salt = null;
        if (apiKey != null) {
            if (apiKey.getBase64Salt() == null) {
                setBase64Salt(AdapterRegistry
                        .getInstance()
                        .getSharedPreferences()
                        .getString("SA_SALT", null));
            }
            base64Salt = apiKey.getBase64Salt();
        }
        return base64Salt;
    }

    /**
     * Same lookup and write-back as getBase64Salt, using the HMAC salt entry and
     * setBase64HmacSalt.
     */
    public String getBase64HmacSalt() {
        String base64HmacSalt = null;
        if (apiKey != null) {
            if (apiKey.getBase64HMacSalt() == null) {
                setBase64HmacSalt(AdapterRegistry
                        .getInstance()
                        .getSharedPreferences()
                        .getString("SA_HMAC_SALT", null));
            }
            base64HmacSalt = apiKey.getBase64HMacSalt();
        }
        return base64HmacSalt;

    }

    /**
     * Returns the same static array on every call, not a copy, so a write by one caller is seen by
     * every later caller.
     */
    public byte[] getFallbackKey() {
        return fallbackKey;
    }

    /**
     * Each key getter used here may load the key first, and getLocalKey may derive one. Saving can
     * therefore read preferences and block on derivation.
     */
    public void saveToBundle(Bundle outState) {
        outState.putParcelable("TermiusStorage.ApiKey", getApiKey());

        outState.putBoolean("TermiusStorage.IsLogin", isLoggedIn());

        outState.putString(
                "TermiusStorage.EncryptionKeyLocal",
                EncryptionUtils.keyToHex(getLocalKey(TermiusApplication.getAppContext())));

        outState.putString(
                "TermiusStorage.EncryptionKeySync",
                EncryptionUtils.keyToHex(loadEncryptionKey()));

        outState.putString(
                "TermiusStorage.HmacKeySync",
                EncryptionUtils.keyToHex(loadHmacKey()));
    }

    /**
     * Restores state only when the API key, login, local key and sync encryption key entries are
     * all present; the HMAC entry is read without being part of that check. A null or incomplete
     * bundle leaves the current state unchanged.
     */
    public SessionStorage restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null &&
                savedInstanceState.containsKey("TermiusStorage.ApiKey") &&
                savedInstanceState.containsKey("TermiusStorage.IsLogin") &&
                savedInstanceState.containsKey("TermiusStorage.EncryptionKeyLocal") &&
                savedInstanceState.containsKey("TermiusStorage.EncryptionKeySync")) {

            setApiKey(savedInstanceState.getParcelable("TermiusStorage.ApiKey"));
            // The current flag serves only as the default for a missing value, which the
            // containsKey check has already ruled out.
            setLoggedIn(savedInstanceState.getBoolean("TermiusStorage.IsLogin", isLoggedIn()));

            SecretKeyProvider provider = new SecretKeyProvider();

            SecretKey key = provider.hexToAesKey(savedInstanceState.
                    getString("TermiusStorage.EncryptionKeyLocal"));

            // Stored before the length check, so a key of unexpected length is kept as well as
            // reported.
            setLocalKey(key);

            if (key != null && key.getEncoded().length != 32) {
                AnalyticsTracker.getInstance().sendEvent("BUG_SEARCH",
                        "Loading From Bundle",
                        String.format("Secret Key Length = %d", key.getEncoded().length), 0L);
            }

            setEncryptionKey(provider.hexToAesKey(savedInstanceState
                    .getString("TermiusStorage.EncryptionKeySync")));

            setHmacKey(provider.hexToAesKey(savedInstanceState.getString("TermiusStorage.HmacKeySync")));

        }

        return this;
    }

    public SessionStorage setKeepLoggedIn(boolean keepLoggedIn) {
        this.keepLoggedIn = keepLoggedIn;
        return this;
    }

    public boolean isKeepLoggedIn() {
        return keepLoggedIn;
    }

}
