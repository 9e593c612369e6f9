/*
 * Generates an SSH key pair with JSch and returns both keys as text. Type, size and passphrase are
 * set first, by a constructor or the setters. generate() then appends the encoded keys to buffers
 * the caller passes in, and reports any JSch failure through ExceptionReporter.
 */
package com.valmenex.terminal.transport.ssh.keys;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;

public class KeyGenerator {

	private KeyType keyType;
	private int keySize;
	private String passphrase;

	/**
	 * Defaults to a 1024-bit RSA key with an empty passphrase.
	 */
	public KeyGenerator() throws Exception {
		this(1024);
	}

	public KeyGenerator(int size) throws Exception {
		this(size, KeyType.RSA);
	}

	public KeyGenerator(int size, KeyType type) throws Exception {
		this(size, type, "");
	}

	public KeyGenerator(int size, KeyType type, String passphrase) throws Exception {
        // The type must be set before the size, because the size check depends on the current
        // type.
        setKeyType(type);
        setKeySize(size);
        setPassphrase(passphrase);
	}

    public void setKeySize(int keySize) throws Exception {
        // Only RSA sizes are range-checked, 768 to 4096 inclusive; DSA and ECDSA sizes are stored
        // unchecked. Changing the type later does not re-validate a size already stored.
        if (keyType == KeyType.RSA) {
            if (keySize < 768 || keySize > 4096) {
                throw new IllegalArgumentException("Invalid size of the key");
            }
            this.keySize = keySize;
        } else {
            this.keySize = keySize;
        }
    }

    public int getKeySize() {
        return keySize;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    /**
     * Appends to the buffers without clearing them, and only after every write has succeeded, so
     * when this returns false neither buffer has changed. It catches only JSchException.
     */
    public boolean generate(StringBuffer publicKey, StringBuffer privateKey){
        ByteArrayOutputStream privateKeyByteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKeyByteArrayOutputStream = new ByteArrayOutputStream();
        boolean res;

        try {
            JSch jSch = new JSch();
            KeyPair keyPair = KeyPair.genKeyPair(jSch, KeyType.toCode(getKeyType()), getKeySize());

            // The passphrase must be non-null; it is encoded with the platform default charset.
            keyPair.setPassphrase(getPassphrase().getBytes());
            keyPair.writePrivateKey(privateKeyByteArrayOutputStream);
            // The public key is written with an empty comment.
            keyPair.writePublicKey(publicKeyByteArrayOutputStream, "");

            publicKey.append(publicKeyByteArrayOutputStream.toString());
            privateKey.append(privateKeyByteArrayOutputStream.toString());
            res = true;

        } catch (JSchException e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            res = false;
        }
        return res;
    }
}
