/*
 * For each key type and size JSch can generate, with no passphrase and with one, a fresh key is
 * written as PEM and parsed by SshKeyInfo. Its one-line public key, bit size and MD5 fingerprint
 * are compared with values computed from JSch's own public key blob. Each encrypted key is also
 * parsed again with a wrong passphrase, which must throw an IOException.
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The key details the review screen shows (SshKeyInfo): for OpenSSH PEM keys of each type and size JSch makes, plain
 * and with a passphrase, the public key, size and MD5 fingerprint match JSch's; a wrong passphrase is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyFormatTest {

    @Test
    public void pemKeysOfEachTypeGiveTheirPublicKeySizeAndFingerprint() throws Exception {
        // Each row pairs a JSch key type with a bit size. ECDSA appears three times to cover 256,
        // 384 and 521.
        int[][] kinds = {{KeyPair.RSA, 2048}, {KeyPair.DSA, 1024}, {KeyPair.ECDSA, 256}, {KeyPair.ECDSA, 384}, {KeyPair.ECDSA, 521}};
        for (int[] kind : kinds) {
            for (String passphrase : new String[]{null, "secret"}) {
                KeyPair pair = KeyPair.genKeyPair(new JSch(), kind[0], kind[1]);
                ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
                // A null passphrase writes an unencrypted key, while "secret" is written as its
                // bytes.
                pair.writePrivateKey(privateKey, passphrase == null ? null : passphrase.getBytes());
                SshKeyInfo info = new SshKeyInfo(privateKey.toString("UTF-8"), passphrase);
                info.parse();
                // The public key line is split on spaces: the first field must be the type name
                // and the second the Base64 of the blob.
                String[] publicKey = info.getPublicKey().trim().split(" ");
                assertEquals(pair.getKeyTypeString(), publicKey[0]);
                assertEquals(java.util.Base64.getEncoder().encodeToString(pair.getPublicKeyBlob()), publicKey[1]);
                assertEquals(kind[1], info.getKeySize());
                assertEquals(md5(pair.getPublicKeyBlob()), info.getFingerprint());
                if (passphrase != null) {
                    try {
                        // Only an IOException counts as a refusal; any other exception ends the
                        // test as an error.
                        new SshKeyInfo(privateKey.toString("UTF-8"), "wrong").parse();
                        fail("a wrong passphrase was taken");
                    } catch (IOException expected) {
                        // refused
                    }
                }
            }
        }
    }

    /**
     * Returns the MD5 of the blob as lowercase two-digit hex joined by colons. For example, digest
     * bytes 0x0a and 0xff become "0a:ff", and a full 16-byte digest gives 47 characters.
     */
    private static String md5(byte[] blob) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(blob)) {
            // A colon goes before every byte except the first, since the builder is empty only
            // then.
            hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
