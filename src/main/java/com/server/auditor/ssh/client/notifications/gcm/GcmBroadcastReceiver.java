/*
 * Receives push broadcasts and, only while the app is in the foreground, forwards the same intent
 * to GcmIntentService as a wakeful service start. When the app is in the background, the push is
 * only logged.
 */
package com.server.auditor.ssh.client.notifications.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.util.logging.AppLogger;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TermiusApplication.isAppForeground(context)) {
            AppLogger.log("GcmBroadcastReceiver", "onReceive push and app is foreground");
            // Retargeting the incoming intent keeps its extras, and the service must call
            // completeWakefulIntent to release the wake lock taken here.
            ComponentName comp = new ComponentName(context.getPackageName(),
                    GcmIntentService.class.getName());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        } else {
            AppLogger.log("GcmBroadcastReceiver", "onReceive push but app is not foreground");
        }
    }
}
