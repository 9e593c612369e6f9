/*
 * Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), which no
 * registry serves: the user name tags later log lines, which go to the Android log.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    public static final String TAG = "Crashlytics";

    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Always logs under Crashlytics, while the library uses the given tag.
     */
    public void log(int priority, String tag, String message) {
        Log.println(priority, TAG, tag + " [" + userName + "]: " + message);
    }
}
