/*
 * Reads and clears per-host credentials keyed by a host URI's string form. The SSH key id sits in
 * plain shared preferences under that string plus "KeyId", and the password sits in the encrypted
 * preference store under the bare string.
 */
package com.server.auditor.ssh.client.database;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.encryption.PreferenceEncryptor;

import java.net.URI;

public class AuthenticationStorage {
    private SharedPreferences mSharedPreferences;
    private PreferenceEncryptor mEncryptionSharedPreferences;

    public AuthenticationStorage(PreferenceEncryptor encryptionSharedPreferences, SharedPreferences sharedPreferences) {
        mEncryptionSharedPreferences = encryptionSharedPreferences;
        mSharedPreferences = sharedPreferences;
    }

    /**
     * Returns 0 when no key id was saved for the URI.
     */
    public int getKeyIdByUri(URI uri) {
        return mSharedPreferences.getInt(uri.toString() + "KeyId", 0);
    }

    public boolean removeKeyByUri(URI uri) {
        return mSharedPreferences.edit().remove(uri.toString() + "KeyId").commit();
    }

    public boolean removePasswordByUri(URI uri) {
        return mEncryptionSharedPreferences.removeEncryptedKey(uri.toString());
    }

    public String getPasswordByUri(URI uri) {
        return mEncryptionSharedPreferences.getEncryptedString(uri.toString(), "");
    }
}
