/*
 * Handles the pushes forwarded by GcmBroadcastReceiver and sorts each one by its GCM message type.
 * Send errors and deleted-message notices are only reported to onSyncMessage. Regular messages
 * also go through handleSyncBundle, which may start a sync.
 */
package com.server.auditor.ssh.client.notifications.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.server.auditor.ssh.client.notifications.AwesomeSyncService;

public class GcmIntentService extends AwesomeSyncService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {
            if ("send_error".equals(messageType)) {
                onSyncMessage("Send error: " + extras.toString());
            } else if ("deleted_messages".equals(messageType)) {
                onSyncMessage("Deleted messages on server: " + extras.toString());
            } else if ("gcm".equals(messageType)) {
                handleSyncBundle(extras);
                onSyncMessage("Received: " + extras.toString());
            }
        }
        // Runs for empty and unknown messages too, so the wake lock from startWakefulService is
        // released even when nothing was handled.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
