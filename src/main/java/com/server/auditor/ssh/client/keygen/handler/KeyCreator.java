/*
 * Reacts to a derived key in a fixed order. It picks a session handler from the configured key
 * type and hands it the key, then saves the key in KeyStorage, and only after both steps tells the
 * optional listener.
 */
package com.server.auditor.ssh.client.keygen.handler;

import com.server.auditor.ssh.client.encryption.KeyStorage;
import com.server.auditor.ssh.client.keygen.callback.KeyListener;
import com.server.auditor.ssh.client.keygen.callback.KeyStoredListener;

import javax.crypto.SecretKey;

/**
 * Takes a derived key, puts it into the session under its type, saves it in KeyStorage and then
 * tells the listener.
 */
public class KeyCreator implements KeyListener {

    private final KeyStorage.KeyType mType;
    private final KeyStorage mKeyStorage;
    private final KeyStoredListener mListener;

    public KeyCreator(KeyStorage.KeyType type, KeyStorage keyStorage, KeyStoredListener listener) {
        mType = type;
        mKeyStorage = keyStorage;
        mListener = listener;
    }

    @Override
    public void onKeyReady(SecretKey key) {
        // A failed derivation stores nothing and fires no callback, so storage keeps whatever key
        // it held before.
        if (key == null) {
            return;
        }
        KeyListener sessionHandler;
        // LOCAL maps to LocalKeyFinishHandler and ENCRIPTION to SessionKeyHandler; every other
        // KeyType falls through to BackupKeyHandler.
        switch (mType) {
            case LOCAL:
                sessionHandler = new LocalKeyFinishHandler();
                break;
            case ENCRIPTION:
                sessionHandler = new SessionKeyHandler();
                break;
            default:
                sessionHandler = new BackupKeyHandler();
                break;
        }
        sessionHandler.onKeyReady(key);
        // The save runs after the session handler, so the listener never hears of a key before it
        // is both in the session and in storage.
        mKeyStorage.saveKey(mType, key);
        // The listener may be null when nobody needs the notification.
        if (mListener != null) {
            mListener.onKeyStored();
        }
    }
}
