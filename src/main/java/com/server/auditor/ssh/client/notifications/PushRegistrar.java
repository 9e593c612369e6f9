/*
 * Contract for push registration: a Play services check, registration, and the callback that gets
 * the outcome.
 */
package com.server.auditor.ssh.client.notifications;

import android.app.Activity;

public interface PushRegistrar {

    public boolean checkPlayServices(Activity activity);

    public void register(Activity activity);

    public void setCallback(RegistrationCallback callback);
}
