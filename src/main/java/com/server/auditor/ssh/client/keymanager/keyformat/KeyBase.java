/*
 * Shared base for the key-format readers. It holds the private key text, the passphrase and the
 * detected key type, and it derives a key size from the public key string a subclass returns.
 * Subclasses fill keyType during parse or the public-key lookup. getKeySize depends on that having
 * happened, because it handles only "RSA" and "DSA".
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

abstract class KeyBase {

    /**
     * Starts empty rather than null and stays empty until a subclass sets it.
     */
    protected String keyType = "";
    protected String privateKey;
    protected String passPhrase;

    KeyBase(String privateKey, String passPhrase) {
        this.privateKey = privateKey;
        // A null passphrase becomes empty, so subclasses can call toCharArray on it without a null
        // check.
        this.passPhrase = passPhrase == null? "": passPhrase;
    }

    /**
     * Method calculates size of public key
     *
     * @return key size in bits
     */
    public int getKeySize() {
        int bits = -1;   //-1 in case of error
        // Expects the form "type base64 [comment]"; the second whitespace-separated token is the
        // encoded key blob.
        String[] pubChunks = getPublicKey().split("\\s+");

        if (pubChunks.length < 2) return bits;

        byte[] key = org.spongycastle.util.encoders.Base64.decode(pubChunks[1].replace("\n", ""));

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(key);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

        try {

            // Skips the leading algorithm-name blob of the SSH wire encoding.
            SshKeyInfo.readBlob(dataInputStream);
            BigInteger bi;
            if ("RSA".equals(keyType)) {
                // RSA blobs hold name, exponent, modulus, so the exponent is skipped and the
                // modulus gives the size; a 2048-bit modulus yields 2048.
                SshKeyInfo.readBlob(dataInputStream);
                bi = new BigInteger(SshKeyInfo.readBlob(dataInputStream));
            } else if ("DSA".equals(keyType)) {
                // DSA blobs hold p right after the name, so p's bit length is taken as the size.
                bi = new BigInteger(SshKeyInfo.readBlob(dataInputStream));
            } else {
                // Any other type, ECDSA included, reports -1.
                return bits;
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            bits = bi.bitLength();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
            return bits;
    }

    /*
    * Parse private key.
    */
    abstract void parse() throws IOException;

    /*
    Return public key by private.
    */
    abstract String getPublicKey();

    /*
    * Return key type (RSA, DSA, ECDSA)
    */
    public String getKeyType(){
        return keyType;
    }
}
