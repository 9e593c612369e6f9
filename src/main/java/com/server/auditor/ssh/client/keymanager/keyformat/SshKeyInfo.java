/*
 * Picks a format-specific reader from the private key's first characters and forwards parse, size,
 * type and public-key calls to it, adding an MD5 fingerprint of the public key. It also holds the
 * length-prefixed blob reading and writing that the readers use to encode and decode SSH public
 * keys. Type and size depend on parse or getPublicKey having set the reader's type.
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class SshKeyInfo {

    /**
     * Chosen once at construction and never replaced.
     */
    private KeyBase delegate;

    public SshKeyInfo(SshKeyDBModel sshKeyDBModel){
        if (sshKeyDBModel == null) {
            throw new IllegalArgumentException("ssh key is null");
        }
        String passPhrase = sshKeyDBModel.getPassphrase();
        // The stored public key lets the OpenSSH reader answer getPublicKey without decrypting the
        // private key.
        createDelegate(sshKeyDBModel.getPrivateKey(), passPhrase, sshKeyDBModel.getPublicKey());
    }

    public SshKeyInfo(String privateKey, String passPhrase){
        createDelegate(privateKey, passPhrase, null);
    }

    public SshKeyInfo(String privateKey, String passPhrase, String publicKey){
        createDelegate(privateKey, passPhrase, publicKey);
    }

    /*
    * Create appropriate inner object.
    */
    private void createDelegate(String privateKey, String passPhrase, String publicKey){
        // Case-insensitive prefix check with a fixed locale, so lowercasing is the same on every
        // device; a null privateKey throws NullPointerException.
        if (privateKey.toLowerCase(Locale.US).startsWith("putty")) {
            delegate = new PuttyKey(privateKey,passPhrase);
        } else {
            delegate = new OpenSshKey(privateKey, passPhrase, publicKey);
        }
    }

    public void parse() throws IOException {
        delegate.parse();
    }

    public int getKeySize(){
        return delegate.getKeySize();
    }

    public String getKeyType(){
        return delegate.getKeyType();
    }

    public String getPublicKey(){
        return delegate.getPublicKey();
    }

    public static void writeBlob(byte[] blob, DataOutputStream dos) throws IOException{
        // Writes a 4-byte big-endian length and then the bytes; "ssh-rsa" becomes 00 00 00 07
        // followed by its 7 bytes.
        dos.writeInt(blob.length);
        dos.write(blob);
    }

    public static byte[] readBlob(DataInputStream dis) throws IOException{
        int key_size = dis.readInt();
        byte[] blob = new byte[key_size];
        if (key_size < 0) throw new IllegalArgumentException("Size is negative");
        // A single read can return fewer bytes than asked for, and any short read is rejected.
        if (dis.read(blob) != key_size) throw new IllegalArgumentException("Read size in not the same as needed");
        return blob;
    }

    /**
     * Calculate fingerprint of public SSH key
    */
    public String getFingerprint() {
        String publicKey = delegate.getPublicKey();
        String[] publicKeyChunks = publicKey.split("\\s+");

        // Without a base64 token, an empty fingerprint is returned.
        if (publicKeyChunks.length < 2) return "";

        publicKey = publicKeyChunks[1];

        publicKey = publicKey.replace("\n", "");
        byte[] key = org.spongycastle.util.encoders.Base64.decode(publicKey);
        // The digest is taken over the decoded key bytes, as ssh-keygen -E md5 does.
        org.spongycastle.crypto.digests.MD5Digest md5 = new org.spongycastle.crypto.digests.MD5Digest();
        md5.update(key, 0, key.length);
        byte[] digest = new byte[md5.getDigestSize()];
        md5.doFinal(digest, 0);
        publicKey = new String(org.spongycastle.util.encoders.Hex.encode(digest));

        StringBuilder sb = new StringBuilder();
        char[] split = publicKey.toCharArray();

        // Pairs the hex digits: the 32 hex characters of an MD5 digest become 16 colon-separated
        // pairs such as "ab:cd:...".
        for (int i=0; i<split.length/2; i++) {
            sb.append(split, i*2, 2);
            sb.append(':');
        }
        // Removes the colon left after the last pair.
        sb.deleteCharAt(sb.length()-1);

        return sb.toString();
    }
}
