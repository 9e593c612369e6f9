/*
 * Reads PEM-encoded private keys through SpongyCastle and produces the matching one-line OpenSSH
 * public key and the key size. parse decodes the key pair once and sets keyType from its
 * algorithm. getPublicKey either returns the supplied public key string, guessing keyType from its
 * prefix, or rebuilds one from the key pair in SSH wire format. When the first source gives
 * nothing usable, it tries the other. getKeySize reads the bit length from the key pair once parse
 * has succeeded, and otherwise uses KeyBase's decoding of the public key string.
 */
package com.server.auditor.ssh.client.keymanager.keyformat;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.spongycastle.openssl.PasswordFinder;

class OpenSshKey extends KeyBase {

    static {
        // Register the security provider used for reading private keys.
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
    }

    /**
     * Null until parse succeeds; the rebuild path and the direct size path both depend on it.
     */
    private KeyPair keyPair;
    /**
     * The caller-supplied public key, replaced by the encoded one once encodePublicKey builds it.
     */
    private String publicKey;

    OpenSshKey(String privateKey, String passPhrase, String publicKey) {
        super(privateKey, passPhrase);
        this.publicKey = publicKey;
    }

    public void parse() throws IOException {
        // Calls made after a successful parse do nothing.
        if (keyPair == null) {
            StringReader keyReader = new StringReader(privateKey);
            // The reader asks for the passphrase only for encrypted PEM blocks.
            org.spongycastle.openssl.PEMReader r = new org.spongycastle.openssl.PEMReader(keyReader, new PasswordFinder() {

                public char[] getPassword() {
                    return passPhrase.toCharArray();
                }
            });

            try {
                Object o;
                // Reads every PEM object in the text and keeps the last KeyPair; other objects,
                // such as a lone public key, are ignored.
                while ((o = r.readObject()) != null) {
                    if (o instanceof KeyPair)
                        keyPair = (KeyPair) o;
                }
            } catch (Exception ex) {
                // Any reader failure, for example a wrong passphrase, surfaces as PEMException,
                // which is an IOException, carrying only the original message.
                throw new org.spongycastle.openssl.PEMException(ex.getMessage());
            }

            // The error text leaves out the private key.
            if (keyPair == null || keyPair.getPrivate() == null) {
                throw new org.spongycastle.openssl.PEMException("In same way private key or key pair is null");
            }

            // The provider's algorithm name is what the string checks in encodePublicKey and
            // getKeySize compare against.
            keyType = keyPair.getPrivate().getAlgorithm();
            keyReader.close();
        }
    }

    /**
     * The method is intended to guess key type from public key string.
     */
    private void detectKeyType() {
        // Fills keyType only if parse has not set it, so a parsed key wins over the public
        // string's prefix.
        if (TextUtils.isEmpty(keyType)) {
            String[] splite = publicKey.split("\\s+");
            String temp = splite[0];
            if ("ssh-rsa".equals(temp)) {
                keyType = "RSA";
            } else if ("ssh-dss".equals(temp)) {
                keyType = "DSA";
            } else if (temp != null && temp.matches("^ecdsa-sha2-nistp[\\d]{3}")) {
                keyType = "ECDSA";
            }
        }
    }

    /**
     * The method generate public key from private key. Method gets the passPhrase
     * flag. If the flag is true then the public key will be encoded from the parsed
     * key pair, if the flag is false then the public key will be retrieved as field.
     * In the case when public key is null the passPhrase flag will be switched.
     */
    private String encodePublicKey(boolean passPhrase) {
        String name = null;
        // With false the stored string is trusted. With true the key is rebuilt from keyPair,
        // which needs a prior parse, or getPublic is called on null.
        if (!passPhrase) {
            detectKeyType();
            return publicKey;
        } else {
            ByteArrayOutputStream encodedKey = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(encodedKey);
            String type = getKeyType();

            // The RSA wire form is name, public exponent, modulus, each length-prefixed by
            // writeBlob. toByteArray keeps a sign byte, so a modulus with its top bit set gains a
            // leading zero, as SSH's signed integer encoding expects.
            if (type.equals("RSA")) {
                name = "ssh-rsa";

                RSAPublicKey rsapublickey = (RSAPublicKey) keyPair.getPublic();
                try {
                    SshKeyInfo.writeBlob(name.getBytes(), dos);
                    SshKeyInfo.writeBlob(rsapublickey.getPublicExponent().toByteArray(), dos);
                    SshKeyInfo.writeBlob(rsapublickey.getModulus().toByteArray(), dos);
                    dos.close();
                    encodedKey.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (type.equals("DSA")) {
                // The DSA wire form is name, p, q, g, y.
                name = "ssh-dss";
                DSAPublicKey dsapublickey = (DSAPublicKey) keyPair.getPublic();

                DSAParams dsaparams = dsapublickey.getParams();
                try {
                    SshKeyInfo.writeBlob(name.getBytes(), dos);
                    SshKeyInfo.writeBlob(dsaparams.getP().toByteArray(), dos);
                    SshKeyInfo.writeBlob(dsaparams.getQ().toByteArray(), dos);
                    SshKeyInfo.writeBlob(dsaparams.getG().toByteArray(), dos);
                    SshKeyInfo.writeBlob(dsapublickey.getY().toByteArray(), dos);
                    dos.close();
                    encodedKey.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (type.equals("ECDSA")) {

                org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey eckey = (org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) keyPair.getPublic();
                // The curve size comes from the order's bit length, 256 for the P-256 curve,
                // giving the name "ecdsa-sha2-nistp256" and the curve identifier "nistp256".
                int size = ((org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) keyPair.getPublic()).getParams().getOrder().bitLength();
                name = String.format("%s-%s%s", "ecdsa-sha2", "nistp", size);
                String domainName = "nistp".concat(size + "");
                try {
                    SshKeyInfo.writeBlob(name.getBytes(), dos);
                    SshKeyInfo.writeBlob(domainName.getBytes(), dos);
                    // Q is written as its encoded EC point.
                    SshKeyInfo.writeBlob(eckey.getQ().getEncoded(), dos);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Builds "name base64\n" with no comment and caches it in publicKey, so later lookups
            // take the stored-string path.
            publicKey = String.format("%s %s\n", name, new String(org.spongycastle.util.encoders.Base64.encode(encodedKey.toByteArray())));

            return publicKey;
        }
    }

    /**
     * The method checks if public key field is empty. If yes - the public key is encoded
     * from the parsed key pair. If no public key can be obtained a NullPointerException is thrown.
     */
    public String getPublicKey() {
        String result;

        try {
            // First attempt: rebuild if no public key was supplied, otherwise use the supplied
            // one.
            result = encodePublicKey((TextUtils.isEmpty(publicKey)));
            // A result with no second space-separated token, or a null result whose split throws,
            // counts as failure and moves on to the other source.
            if (result.split(" ").length <= 1) throw new NullPointerException();
        } catch (NullPointerException e) {
            // The second attempt uses the opposite source; a failure here reaches the caller as
            // NullPointerException.
            result = encodePublicKey((!TextUtils.isEmpty(publicKey)));
            if (result.split(" ").length <= 1) throw new NullPointerException();
        }

        return result;
    }

    public int getKeySize() throws NullPointerException {
        int bitLength;
        String keyType = getKeyType();

        // Without a parsed key pair, the size comes from decoding the public key string, which
        // gives -1 for ECDSA.
        if (keyPair == null)
            return super.getKeySize();

        if ("RSA".equals(keyType)) {
            // RSA size is the modulus bits, DSA size is p's bits, and ECDSA size is the curve
            // order's bits.
            bitLength = ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength();
        } else if ("DSA".equals(keyType)) {
            bitLength = ((DSAPublicKey) keyPair.getPublic()).getParams().getP().bitLength();
        } else if ("ECDSA".equals(keyType)) {
            bitLength = ((org.spongycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) keyPair.getPublic()).getParams().getOrder().bitLength();
        } else {
            // Unlike KeyBase, which returns -1, an unknown type here throws.
            throw new NullPointerException("Key type is unknown");
        }

        return bitLength;
    }
}
