/*
 * Cryptor that exchanges plain strings and Base64 ciphertext using the session's encryption and
 * HMAC keys from SessionStorage. Before encrypting, it checks whether either key is missing. If
 * one is, it sends an analytics event and a Crashlytics log giving the username, which keys are
 * present, the app version, the device model and the OS release, and then still attempts
 * encryption. Decryption returns empty input unchanged and returns null on failure.
 */
package com.server.auditor.ssh.client.encryption;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;

public class BugReportingEncryptor extends AbstractEncryptor implements Cryptor {

    @Override
    public String encrypt(String value) {
        return encryptValue(value);
    }

    @Override
    public String decrypt(String value) {
        String result = null;
        try {
            // A NullPointerException from decryptValue is caught here, so a failed decryption
            // returns null instead of throwing.
            result = decryptValue(value);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected String decryptValue(String value) throws NullPointerException {
        // Null or empty input is returned as is, and the keys are never loaded.
        if (!TextUtils.isEmpty(value)) {
            SessionStorage storage = SessionStorage.getInstance();
            // Decodes with Base64.DEFAULT, the same flag that encryptValue uses for its output.
            value = decrypt(Base64.decode(value, Base64.DEFAULT),
                    storage.loadEncryptionKey(), storage.loadHmacKey());
        }
        return value;
    }

    protected String encryptValue(String value) {

        SessionStorage sessionStorage = SessionStorage.getInstance();

        // The report is built only when at least one key is missing; each load call queries
        // SessionStorage again.
        if (sessionStorage.loadHmacKey() == null || sessionStorage.loadEncryptionKey() == null) {
            StringBuilder bugReport = new StringBuilder().
                    append("Username: ").append(sessionStorage.getApiKey().getUsername()).append(", ").
                    append("Secret Key is ").append(sessionStorage.loadEncryptionKey() == null ? "empty, " : "not empty, ").
                    append("HMac Secret Key is ").append(sessionStorage.loadHmacKey() == null ? "empty, " : "not empty, ").
                    append("App Version is ").append(AdapterRegistry.getInstance().getAppVersion()).append(", ").
                    append("Android Device is ").append(Build.MODEL).append(", ").
                    append("Android OS is Android ").append(Build.VERSION.RELEASE);

            // The same report text goes to the analytics adapters and to Crashlytics at ASSERT
            // level, and the username is attached to the Crashlytics session.
            sessionStorage.getAdapters().sendEvent("BUG_SEARCH", "Encryption Issue", bugReport.toString(), 0L);
            Crashlytics.getInstance().core.setUserName(sessionStorage.getApiKey().getUsername());
            Crashlytics.getInstance().core.log(Log.ASSERT, "BUG_SEARCH", bugReport.toString());
        }

        // Empty strings are encrypted too. A null key still reaches the base encrypt, where
        // Validate.notNull throws a NullPointerException after the report has been sent.
        return Base64.encodeToString(encrypt(value,
                sessionStorage.loadEncryptionKey(), sessionStorage.loadHmacKey()), Base64.DEFAULT);
    }
}
