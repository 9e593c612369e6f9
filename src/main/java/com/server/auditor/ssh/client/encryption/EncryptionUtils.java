/*
 * Static helpers for the key-handling code: hex conversion of keys and bytes, SHA-256 and MD5 hex
 * digests, a salted PBKDF2 password hash, and a one-time migration of stored keys. migrateKeys
 * reads each stored hex key, parses it with the BigInteger-based old conversion and rewrites it
 * with the fixed-width new one, removing keys that do not come out as 32 bytes. A preference flag
 * makes later calls return at once. KeyStorage uses keyToHex to persist keys, and
 * SecretKeyProvider uses hexToBytes to rebuild them.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptionUtils {

    /**
     * Array of the hexadecimal characters. It is used to translate between bytes and heximal presentation
     * of byte array
     */
    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * A null key gives null; otherwise the result is uppercase hex with two characters per encoded
     * byte, from the new conversion.
     */
    public static String keyToHex(SecretKey key) {
        if (key == null) {
            return null;
        }
        return bytesToHex(key.getEncoded(), false);
    }

    public static String sha256(String base) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the default charset. Each of the 32 digest bytes is printed as two
            // lowercase hex digits, so the result is always 64 characters.
            byte[] hashByte = digest.digest(base.getBytes());
            StringBuilder hexString = new StringBuilder();

            for (byte aHashByte : hashByte) {
                hexString.append(String.format("%02x", aHashByte));
            }

            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, the initial empty string is returned.
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * The form a password is kept in on the device: the hex of a random 16-byte salt, a colon,
     * then the hex of PBKDF2 with 10000 iterations producing 256 bits, as the keys are derived.
     * Returns an empty string if PBKDF2 is unavailable.
     */
    public static String saltedPasswordHash(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            // Example: the 16 salt bytes become 32 uppercase hex characters, followed by the colon
            // and then 64 characters for the 32-byte hash, for 97 characters in all.
            return bytesToHex(salt, false) + ":" + bytesToHex(hash, false);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String md5(String data) {
        // Null input returns the empty string rather than a digest.
        if (data == null) {
            return "";
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");

            digest.update(data.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", aMessageDigest));
            }

            return hexString.toString();

        } catch (Exception ex) {
            // Any failure is rethrown as a NullPointerException whose message contains the input
            // text and whether the digest instance was created.
            throw new NullPointerException(String.format("JSON = %s; digest is null = %s", data, Boolean.toString(digest == null)));
        }

    }

    public static byte[] hexToBytes(String hex, boolean forceOldWay) {
        byte[] result;
        if (forceOldWay) {
            AppLogger.debug("Encryption Util", "convertHexToByteArray by old way");
            // The old way drops leading zero bytes and can add a sign byte. For example, "0001"
            // gives the single byte 0x01, and "80" gives the two bytes 0x00 and 0x80.
            result = (new BigInteger(hex, 16)).toByteArray();
        } else {
            AppLogger.debug("Encryption Util", "convertHexToByteArray by new way");
            // The new way expects an even number of characters: an odd length makes charAt(i + 1)
            // read past the end and throw. A non-hex character makes Character.digit return -1,
            // which is folded into the byte without error.
            int len = hex.length();
            result = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Example: "A1" gives (10 << 4) + 1 = 161, which is stored as the byte -95.
                result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i + 1), 16));
            }
        }
        return result;
    }

    public static String bytesToHex(byte[] bytes, boolean forceOldWay) {
        String result;
        if (forceOldWay) {
            AppLogger.debug("Encryption Util", "convertByteArrayToHex by old way");
            // The old way reads the bytes as a signed two's-complement number and prints lowercase
            // hex without leading zeros. For example, {0x0F} gives "f" and {0xFF} gives "-1".
            result = (new BigInteger(bytes)).toString(16);
        } else {
            AppLogger.debug("Encryption Util", "convertByteArrayToHex by new way");
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF undoes sign extension, so v ranges from 0 to 255. For example,
                // byte -95 gives v = 161, whose high nibble 10 maps to 'A' and low nibble 1 maps
                // to '1'.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_DIGITS[v >>> 4];
                hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
            }
            result = new String(hexChars);
        }
        return result;
    }

    public static void migrateKeys(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Once use_new_algorithm is true in these preferences, migration returns immediately on
        // every later call.
        if (preferences.getBoolean("use_new_algorithm", false)){
            AppLogger.info("Encryption Util", "Already migrated");
            return;
        }
        AppUtils.resetAnalyticsFlags(preferences);
        AppLogger.info("Encryption Util", "Start migration");
        KeyStorage keyStorage = new KeyStorage(preferences);

        // An empty string means no key is stored, because KeyStorage.getKey defaults to ""; such
        // key types are left untouched.
        String key = keyStorage.getKey(KeyStorage.KeyType.LOCAL);
        if (!TextUtils.isEmpty(key)){
            migrateKey(KeyStorage.KeyType.LOCAL, key, keyStorage);
        }

        key = keyStorage.getKey(KeyStorage.KeyType.HMAC);
        if (!TextUtils.isEmpty(key)){
            migrateKey(KeyStorage.KeyType.HMAC, key, keyStorage);
        }

        key = keyStorage.getKey(KeyStorage.KeyType.ENCRIPTION);
        if (!TextUtils.isEmpty(key)){
            migrateKey(KeyStorage.KeyType.ENCRIPTION, key, keyStorage);
        }
        AppLogger.info("Encryption Util", "Migration secret key finished");
        // The flag is written only after all three key types have been handled; apply stores it
        // asynchronously.
        preferences.edit().putBoolean("use_new_algorithm", true).apply();
    }

    private static void migrateKey(KeyStorage.KeyType type, String key, KeyStorage keyStorage) {
        AppLogger.info("Encryption Util", "Migration of " + type.toString());
        // The stored hex is parsed with the BigInteger conversion. A 256-bit key must give exactly
        // 32 bytes, so any other length, such as 31 after a leading zero byte is dropped or 33
        // after a sign byte is added, removes the key.
        byte[] bigIntegerResult = hexToBytes(key, true);
        if (bigIntegerResult.length != 32) {
            AppLogger.info("Encryption Util", "Migration of failed. Removed key");
            keyStorage.removeKey(type);
        } else {
            // Rewritten as fixed-width uppercase hex: 64 characters for 32 bytes.
            keyStorage.saveKeyValue(type, bytesToHex(bigIntegerResult, false));
        }
    }
}
