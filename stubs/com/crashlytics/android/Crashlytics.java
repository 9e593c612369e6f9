/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves:
 * reports go to the Android log under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        Log.e(CrashlyticsCore.TAG, "logException", throwable);
    }

    /**
     * Only logged; the library keeps the pair as a custom key on reports.
     */
    public static void setInt(String key, int value) {
        Log.i(CrashlyticsCore.TAG, key + " = " + value);
    }

    public static void setLong(String key, long value) {
        Log.i(CrashlyticsCore.TAG, key + " = " + value);
    }
}
