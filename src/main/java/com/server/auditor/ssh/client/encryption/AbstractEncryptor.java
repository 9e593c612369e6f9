package com.server.auditor.ssh.client.encryption;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;

import org.a.a.b.g;
import org.c.a.b_2;
import org.c.a.e_2;
import org.c.a.h;

import javax.crypto.SecretKey;

public abstract class AbstractEncryptor implements Cryptor {

    protected final b_2 cipher = new b_2();

    /**
     * Encodes with the platform default charset; decrypt decodes the same way, so both ends must
     * share it.
     */
    public byte[] encrypt(String value, SecretKey key, SecretKey hmacKey) {
        g.a(key, "Secret Key is null");
        g.a(hmacKey, "Secret HmacKey is null");

        byte[] byteValue = value.getBytes();
        try {
            return encryptBytes(byteValue, key, hmacKey);
        } catch (e_2 e) {
            ExceptionReporter.getDefaultInstance().getCallback().reportException(e);
            e.printStackTrace();
            // Cipher failures surface to callers as NullPointerException, the only exception this
            // method throws.
            throw new NullPointerException(e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when decryption fails, so callers must check for null.
     */
    protected String decrypt(byte[] value, SecretKey key, SecretKey hmacKey) throws NullPointerException {
        g.a(key, "Secret Key is null");

        String result = null;
        try {
            byte[] bytesResult = cipher.a(value, key, hmacKey);
            result = new String(bytesResult);
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().reportExceptionWithContext(e, "Decrypt String");
            e.printStackTrace();
        }
        return result;
    }

    // Salts for both keys come from the current session.
    protected byte[] encryptBytes(byte[] value, SecretKey key, SecretKey hmacKey) throws e_2 {
        try {
            return cipher.a(value, createKeyParameters(key, SessionStorage.getInstance().getBase64Salt()),
                    createKeyParameters(hmacKey, SessionStorage.getInstance().getBase64HmacSalt()));

        } catch (e_2 e) {
            Crashlytics.logException(e);
            throw new e_2("Failed to generate ciphertext.", e);
        }
    }

    @NonNull
    protected final h createKeyParameters(SecretKey key, String base64Salt) {
        byte[] salt = Base64.decode(base64Salt, Base64.NO_WRAP);
        return new h(key, salt);
    }

}
