/*
 * Callbacks for a key generation run: start, progress by key id and title, success and failure.
 */
package com.server.auditor.ssh.client.keygen.callback;

public interface KeyGenerationObserver {
    public void onStart();
    public void onProgress(String keyId, String title);
    public void onSuccess();
    public void onFailure();
}
