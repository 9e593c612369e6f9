/*
 * Generates a key pair of each supported type and checks that JSch accepts it. check() compares
 * the public key's type name with the expected SSH name and loads the private key. It then
 * confirms the key is encrypted with the passphrase and that its public blob matches the one in
 * the public key line. A second test checks that a too-small RSA size is refused.
 */
package com.valmenex.terminal.transport.ssh.keys;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * KeyGenerator makes RSA, DSA and ECDSA pairs that JSch loads, protected by the passphrase.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyGeneratorTest {

    @Test
    public void generatedPairsLoadInJsch() throws Exception {
        check(KeyType.RSA, 2048, KeyPair.RSA, "ssh-rsa");
        check(KeyType.DSA, 1024, KeyPair.DSA, "ssh-dss");
        check(KeyType.ECDSA, 256, KeyPair.ECDSA, "ecdsa-sha2-nistp256");
    }

    private static void check(KeyType type, int size, int jschType, String sshName) throws Exception {
        StringBuffer publicKey = new StringBuffer();
        StringBuffer privateKey = new StringBuffer();
        assertTrue(new KeyGenerator(size, type, "pass phrase").generate(publicKey, privateKey));

        // The public key line starts with the type name and then the Base64 blob, separated by
        // spaces, so parts[0] and parts[1] are those two.
        String[] parts = publicKey.toString().trim().split(" ");
        assertEquals(sshName, parts[0]);
        KeyPair pair = KeyPair.load(new JSch(), privateKey.toString().getBytes(), null);
        assertEquals(jschType, pair.getKeyType());
        assertTrue(pair.isEncrypted());
        // A wrong passphrase must fail before the right one decrypts the key.
        assertFalse(pair.decrypt("wrong"));
        assertTrue(pair.decrypt("pass phrase"));
        assertArrayEquals(Base64.getDecoder().decode(parts[1]), pair.getPublicKeyBlob());
    }

    @Test(expected = IllegalArgumentException.class)
    public void rsaKeysBelow768BitsAreRefused() throws Exception {
        // 512 is below the 768-bit floor the test name states, so the constructor must throw.
        new KeyGenerator(512, KeyType.RSA);
    }
}
