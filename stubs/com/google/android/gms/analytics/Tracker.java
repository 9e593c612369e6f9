/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker), which no
 * registry serves: each hit is written to the Android log under the tag "GAv4" with the screen
 * name set last.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * No hit leaves the device; the library uploads it.
     */
    public void send(Map<String, String> hit) {
        Log.i("GAv4", trackingId + " screen=" + screenName + " " + hit);
    }
}
