/*
 * KeyListener that hands the key it receives to the SessionStorage singleton as its HMAC key.
 */
package com.server.auditor.ssh.client.keygen.handler;

import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.KeyListener;

import javax.crypto.SecretKey;

public class BackupKeyHandler implements KeyListener {
    @Override
    public void onKeyReady(SecretKey key) {
        SessionStorage.getInstance().setHmacKey(key);
    }
}
