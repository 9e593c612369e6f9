/*
 * Shared AES-256 encryption with JNCryptor for the Cryptor implementations. A string is turned
 * into bytes and encrypted with an encryption key and an HMAC key, and each key is paired with a
 * salt through a PasswordKey built by reflection. encryptBytes is the hook that subclasses
 * override to choose the salts; the base version takes both salts from SessionStorage. Failures go
 * to the exception reporter: encryption failures surface as NullPointerException, and decrypt
 * returns null when the cipher fails.
 */
package com.server.auditor.ssh.client.encryption;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;

import org.apache.commons.lang3.Validate;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.PasswordKey;

import java.lang.reflect.Constructor;

import javax.crypto.SecretKey;

public abstract class AbstractEncryptor implements Cryptor {

    /**
     * One cipher instance is used by every call on this encryptor, including subclasses'
     * encryptBytes overrides.
     */
    protected final AES256JNCryptor cipher = new AES256JNCryptor();

    public byte[] encrypt(String value, SecretKey key, SecretKey hmacKey) {
        Validate.notNull(key, "Secret Key is null");
        Validate.notNull(hmacKey, "Secret HmacKey is null");

        // Uses the platform default charset; decrypt rebuilds the string with the same default, so
        // a round trip gives back the original text.
        byte[] byteValue = value.getBytes();
        try {
            return encryptBytes(byteValue, key, hmacKey);
        } catch (CryptorException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            e.printStackTrace();
            // The checked CryptorException is rethrown as an unchecked NullPointerException
            // carrying its message, so callers of encrypt handle no checked exception.
            throw new NullPointerException(e.getMessage());
        }
    }

    /**
     * hmacKey is passed to the cipher without a null check. Any exception from the cipher, such as
     * a wrong key or a failed HMAC check, is logged and turns into a null result; only a null key
     * throws.
     */
    protected String decrypt(byte[] value, SecretKey key, SecretKey hmacKey) throws NullPointerException {
        Validate.notNull(key, "Secret Key is null");

        String result = null;
        try {
            byte[] bytesResult = cipher.decryptData(value, key, hmacKey);
            result = new String(bytesResult);
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().logExceptionWithLabel(e, "Decrypt String");
            e.printStackTrace();
        }
        return result;
    }

    // Salts for both keys come from the current session.
    protected byte[] encryptBytes(byte[] value, SecretKey key, SecretKey hmacKey) throws CryptorException {
        try {
            return cipher.encryptData(value, createKeyParameters(key, SessionStorage.getInstance().getBase64Salt()),
                    createKeyParameters(hmacKey, SessionStorage.getInstance().getBase64HmacSalt()));

        } catch (CryptorException e) {
            Crashlytics.logException(e);
            // The original exception is kept as the cause; encrypt then converts the wrapper into
            // a NullPointerException.
            throw new CryptorException("Failed to generate ciphertext.", e);
        }
    }

    @NonNull
    protected final PasswordKey createKeyParameters(SecretKey key, String base64Salt) {
        // The salt arrives as Base64 text and is decoded back to raw bytes here; callers that hold
        // raw bytes must encode them first.
        byte[] salt = Base64.decode(base64Salt, Base64.NO_WRAP);
        // JNCryptor keeps the PasswordKey(SecretKey, byte[]) constructor package-private.
        try {
            Constructor<PasswordKey> constructor = PasswordKey.class.getDeclaredConstructor(SecretKey.class, byte[].class);
            // Without setAccessible, newInstance would throw IllegalAccessException. Any
            // reflective failure is rethrown as an unchecked IllegalStateException.
            constructor.setAccessible(true);
            return constructor.newInstance(key, salt);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

}
