/*
 * Copies the default display's density, scaled density, width and height once, in the constructor.
 * Later changes such as rotation are not reflected, and only the height and scaled density are
 * exposed.
 */
package com.server.auditor.ssh.client.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenMetrics {

    private float density;
    private float scaledDensity;
    private int widthPixels;
    private int heightPixels;

    public ScreenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        scaledDensity = metrics.scaledDensity;
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;
    }

    public int getHeightPixels() {
        return heightPixels;
    }

    public float getScaledDensity() {
        return scaledDensity;
    }

}
