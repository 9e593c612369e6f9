/*
 * One callback with no arguments, fired after each key save.
 */
package com.server.auditor.ssh.client.keygen.callback;

/**
 * Told each time a derived key has been written to KeyStorage.
 */
public interface KeyStoredListener {
    void onKeyStored();
}
