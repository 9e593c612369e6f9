/*
 * Derives 256-bit AES keys from a password with PBKDF2-HMAC-SHA1 at 10000 iterations, using a salt
 * chosen by each method: the fallback key, the session salt or the session HMAC salt. Derivation
 * runs in an AsyncTask. Each task reports its key, or null on failure, to the KeyListener on the
 * main thread, and deriveKeyBlocking also waits for and returns the result. hexToAesKey rebuilds a
 * key from the hex form that KeyStorage saves.
 */
package com.server.auditor.ssh.client.encryption;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.KeyListener;

import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyProvider {

    private KeyListener listener;

    public void deriveKeyAsync(String password) {
        // The fallback key bytes are Base64-encoded only so they can pass as a String task
        // parameter; deriveKeyFromPassword decodes them back into the salt.
        String skey = Base64.encodeToString(SessionStorage.getInstance().getFallbackKey(), Base64.DEFAULT);
        new KeyDerivationTask().execute(password, skey);
    }

    public SecretKey deriveKeyBlocking(String password) {
        KeyDerivationTask keyDerivationTask = new KeyDerivationTask();
        String skey = Base64.encodeToString(SessionStorage.getInstance().getFallbackKey(), Base64.DEFAULT);

        try {
            // get blocks the calling thread until doInBackground finishes; the listener is still
            // notified afterwards through onPostExecute.
            return keyDerivationTask.execute(password, skey).get();
        } catch (InterruptedException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            e.printStackTrace();
        } catch (ExecutionException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            e.printStackTrace();
        }

        // Interruption or a failed task gives null, just as a failed derivation inside the task
        // does.
        return null;
    }

    public void deriveLocalKeyAsync(String password) {
        // The session salts are already Base64 and are passed unchanged.
        new KeyDerivationTask().execute(password, SessionStorage.getInstance().getBase64Salt());
    }


    public void deriveHmacKeyAsync(String password) {
        new KeyDerivationTask().execute(password, SessionStorage.getInstance().getBase64HmacSalt());
    }

    public SecretKey hexToAesKey(String hexKey) {
        // Null or empty hex gives null.
        if (TextUtils.isEmpty(hexKey))
            return null;
        try {
            // Uses the fixed-width conversion, so 64 hex characters give a 32-byte AES key. An odd
            // length throws inside hexToBytes, which is caught here and gives null.
            byte[] key = EncryptionUtils.hexToBytes(hexKey, false);
            return new SecretKeySpec(key, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private SecretKey pbkdf2Key(char[] password, byte[] salt) throws Exception {
        SecretKey result;
        try {
            final SecretKeyFactory pbkdf2 = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 256 is the key length in bits, so the derived key is 32 bytes.
            SecretKey fortuna = pbkdf2.generateSecret(new PBEKeySpec(password, salt, 10000, 256));
            result = new SecretKeySpec(fortuna.getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // Fall back to a library implementation of PBKDF2
            org.spongycastle.crypto.PBEParametersGenerator f = new org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator();
            // Uses the same salt, 10000 iterations and 256-bit output as the platform path;
            // PKCS5S2ParametersGenerator uses HMAC-SHA1 by default.
            f.init(org.spongycastle.crypto.PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, 10000);
            byte[] key = ((org.spongycastle.crypto.params.KeyParameter) f.generateDerivedParameters(256)).getKey();
            result = new SecretKeySpec(key, "AES");
        }
        return result;
    }

    private SecretKey deriveKeyFromPassword(String password, String base64Salt) {
        SecretKey keyFromPassword = null;
        try {
            // Decoding with Base64.DEFAULT also accepts the trailing line break that DEFAULT
            // encoding adds in deriveKeyAsync.
            keyFromPassword = pbkdf2Key(password.toCharArray(), Base64.decode(base64Salt, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, including a null password or salt, is logged, and the method returns
            // null.
            ExceptionReporter.getDefaultInstance().getCallback().logExceptionWithLabel(e, "initEncryption");
            e.printStackTrace();
        }

        return keyFromPassword;
    }

    public void setListener(KeyListener listener) {
        this.listener = listener;
    }


    /**
     * Task parameters are the password followed by the Base64 salt.
     */
    private final class KeyDerivationTask extends AsyncTask<String, Void, SecretKey> {

        @Override
        protected SecretKey doInBackground(String... params) {

            String password = params[0];
            String salt = params[1];

            return deriveKeyFromPassword(password, salt);
        }

        @Override
        protected void onPostExecute(SecretKey result) {
            onKeyDerived(result);
        }

        protected SecretKey derive(String... params) {
            return deriveKeyFromPassword(params[0], params[1]);
        }

        protected void onKeyDerived(SecretKey result) {
            // The listener field is read when the task completes, so the listener set at that
            // moment is notified, and it receives a null key on failure.
            if (listener != null) {
                listener.onKeyReady(result);
            }
            super.onPostExecute(result);
        }
    }


}
