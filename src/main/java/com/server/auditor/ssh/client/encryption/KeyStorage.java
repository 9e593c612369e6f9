/*
 * Persists three hex-encoded secret keys in SharedPreferences, each KeyType under its own fixed
 * preference name, and commits writes and removals synchronously. Keys are written as hex through
 * EncryptionUtils and read back as raw strings, which are empty when absent.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class KeyStorage {

    public enum KeyType {
        LOCAL,
        ENCRIPTION,
        HMAC
    }

    private SharedPreferences preferences;

    /**
     * Each KeyType constant has an entry, so lookups never yield a null preference name for a
     * valid type.
     */
    private static final Map<KeyType, String> preferenceKeys;

    static {
        preferenceKeys = new EnumMap<KeyType, String>(KeyType.class);
        preferenceKeys.put(KeyType.LOCAL, "local_secret_key");
        preferenceKeys.put(KeyType.ENCRIPTION, "remote_secret_key");
        preferenceKeys.put(KeyType.HMAC, "remote_hmac_secret_key");
    }

    public KeyStorage(SharedPreferences preferences) {

        this.preferences = preferences;
    }

    public void saveKey(KeyType type, SecretKey key) {
        // A null key becomes a null hex string, which SharedPreferences treats the same as
        // removing the entry.
        putValue(preferenceKeys.get(type), EncryptionUtils.keyToHex(key));
    }

    public void saveKeyValue(KeyType type, String encodedKey) {
        putValue(preferenceKeys.get(type), encodedKey);
    }

    private void putValue(String preferenceKey, String value) {
        // commit writes synchronously, so the value is persisted before the method returns.
        preferences.edit()
                .putString(preferenceKey, value)
                .commit();
    }

    public String getKey(KeyType type) {
        // A missing key reads as the empty string, which hasAllKeys and migrateKeys test for.
        return preferences.getString(preferenceKeys.get(type), "");
    }

    public void removeKey(KeyType type) {
        preferences
                .edit()
                .remove(preferenceKeys.get(type))
                .commit();
    }

    public boolean hasAllKeys() {
        // Only the two remote keys are required; the LOCAL key is not checked.
        return !TextUtils.isEmpty(getKey(KeyType.ENCRIPTION))
                && !TextUtils.isEmpty(getKey(KeyType.HMAC));
    }



}
