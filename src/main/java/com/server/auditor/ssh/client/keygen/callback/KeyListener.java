/*
 * Implementers must check the key for null before using it.
 */
package com.server.auditor.ssh.client.keygen.callback;

import javax.crypto.SecretKey;

/**
 * Receives a derived secret key; the key is null when derivation failed.
 */
public interface KeyListener {
    void onKeyReady(SecretKey key);
}
