/*
 * Reads and removes values in the default SharedPreferences stored under the given key plus the
 * suffix "encryption", decrypting them with the device-local key of ContextEncryptor. A missing or
 * empty value is returned undecrypted, and a failed decryption returns null.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceEncryptor extends ContextEncryptor {

    private Context context;
    private SharedPreferences defaultPrefs;

    public PreferenceEncryptor(Context context) {
        this.context = context;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public String getEncryptedString(String preferenceKey, String defaultValue) {
        String result = defaultPrefs.getString(preferenceKey + "encryption", defaultValue);
        // A non-empty default value is decrypted as well, so any default passed in must itself be
        // ciphertext.
        return !TextUtils.isEmpty(result) ? decryptWithContext(result, context) : result;
    }

    public boolean removeEncryptedKey(String preferenceKey) {
        // Returns whether commit managed to write the removal.
        return defaultPrefs.edit().remove(preferenceKey + "encryption").commit();
    }
}
