/*
 * Cryptor that protects values with the device-local key from SessionStorage, using that single
 * key both as the AES key and as the HMAC key. Strings are Base64-encoded on the way out and
 * decoded on the way in, and null or empty values pass through unchanged. encryptBytes is
 * overridden so that the fallback key, encoded as Base64, supplies both salts instead of the
 * session salts.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.TermiusApplication;

import org.cryptonode.jncryptor.CryptorException;

import javax.crypto.SecretKey;

public class ContextEncryptor extends AbstractEncryptor {

    @Override
    public String encrypt(String value) {
        return encryptWithContext(value);
    }

    @Override
    public String decrypt(String value) {
        // Fetches the local key through the application context; decryptWithContext lets
        // subclasses pass their own context.
        return decryptWithContext(value, TermiusApplication.getAppContext());
    }

    protected String decryptWithContext(String value, Context context) {
        if (!TextUtils.isEmpty(value)) {
            SessionStorage storage = SessionStorage.getInstance();
            // The same local key is passed as both the encryption key and the HMAC key, matching
            // encryptWithContext. A failed decrypt returns null from the base method.
            value = decrypt(Base64.decode(value, Base64.DEFAULT), storage.getLocalKey(context), storage.getLocalKey(context));
        }
        return value;
    }

    protected String encryptWithContext(String value) {
        if (!TextUtils.isEmpty(value)) {
            SessionStorage storage = SessionStorage.getInstance();
            // The output is Base64.DEFAULT, which may contain line breaks; decryptWithContext
            // decodes it with the same flag.
            value = Base64.encodeToString(encrypt(value, storage.getLocalKey(TermiusApplication.getAppContext()), storage.getLocalKey(TermiusApplication.getAppContext())), Base64.DEFAULT);
        }
        return value;
    }

    // The fallback key serves as the salt for both keys.
    @Override
    protected byte[] encryptBytes(byte[] value, SecretKey key, SecretKey hmacKey) throws CryptorException {
        try {
            // The fallback key bytes are Base64-encoded only because createKeyParameters decodes a
            // Base64 string back into the salt bytes.
            return cipher.encryptData(value,
                    createKeyParameters(key, Base64.encodeToString(SessionStorage.getInstance().getFallbackKey(), Base64.NO_WRAP)),
                    createKeyParameters(hmacKey, Base64.encodeToString(SessionStorage.getInstance().getFallbackKey(), Base64.NO_WRAP)));

        } catch (CryptorException e) {
            Crashlytics.logException(e);
            throw new CryptorException("Failed to generate ciphertext.", e);
        }
    }

}
