/*
 * decrypt accepts the stored form that encrypt produces and returns the original text.
 */
package com.server.auditor.ssh.client.keygen.callback;

/**
 * Turns a text value into its stored (encrypted, Base64) form and back.
 */
public interface Cryptor {
    String encrypt(String value);

    String decrypt(String value);
}
