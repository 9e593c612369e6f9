/*
 * Callback contract with one method, so any component can receive sync results as a result code
 * and a bundle.
 */
package com.server.auditor.ssh.client.synchronization.handleresponse;

import android.os.Bundle;

/**
 * Gets every result SyncIntentService sends through SyncServiceHelper; "bundle_action" in the
 * bundle names the request.
 */
public interface SyncCallbackResultReceiver {
    void onServiceCallback(int resultCode, Bundle resultData);
}
