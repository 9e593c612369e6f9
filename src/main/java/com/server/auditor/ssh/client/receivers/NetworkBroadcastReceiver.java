/*
 * Turns connectivity broadcasts into calls on one registered ConnectivityCallback. A broadcast
 * without the no-connectivity flag becomes onConnected, at most once per five seconds, while a
 * broadcast with the flag becomes onDisconnected every time. The listener can be set at any time
 * and is checked for null before each call.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.server.auditor.ssh.client.interfaces.ConnectivityCallback;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private ConnectivityCallback listener;
    /**
     * Zero means no connect event has been seen yet, so the first connect always gets through the
     * throttle.
     */
    private long lastEventMillis = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            long eventMillis = System.currentTimeMillis();
            // Connection events closer than 5 seconds to the previous one are ignored
            if (lastEventMillis == 0 || Math.abs(eventMillis - lastEventMillis) >= 5000) {
                lastEventMillis = eventMillis;
                if (listener != null)
                    listener.onConnected();
            }
        } else {
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    public void setListener(ConnectivityCallback listener) {
        this.listener = listener;
    }
}
