/*
 * KeyListener that installs a finished local key in SessionStorage.
 */
package com.server.auditor.ssh.client.keygen.handler;

import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.keygen.callback.KeyListener;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import javax.crypto.SecretKey;

public class LocalKeyFinishHandler implements KeyListener {
    @Override
    public void onKeyReady(SecretKey key) {
        // A non-null key of any length other than 32 bytes is only reported to analytics and is
        // stored all the same; a null key skips the report and is passed on as null.
        if (key != null && key.getEncoded().length != 32) {
            AnalyticsTracker.getInstance()
                    .sendEvent("BUG_SEARCH", "On Finish Local Key Generating",
                            String.format("Secret Key Length = %d", key.getEncoded().length), 0L);
        }
        SessionStorage.getInstance().setLocalKey(key);
    }
}
