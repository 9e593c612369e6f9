/*
 * Gives pixel measures of the screen: dp values scaled by display density, the platform status bar
 * height, and navigation bar insets found as the gap between the real display size and the size
 * the app may use.
 */
package com.peltario.shape.path;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * Display measures for placing the overlay: dp conversion, status bar height and the navigation
 * bar insets at the bottom (portrait) or the right (landscape).
 */
public final class DisplayUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds rather than truncates, so at density 2.75 a value of 16 dp gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no dimen of that name, and the height is
        // then 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The part of the real display below the app's area; only y is non-zero. */
    public static Point getBottomInset(Context context) {
        Point[] sizes = getAppAndRealSize(context);
        // With a real height of 1920 and an app height of 1794, y is 126; an app size at least as
        // large as the real one clamps to 0.
        return new Point(0, Math.max(0, sizes[1].y - sizes[0].y));
    }

    /** The part of the real display right of the app's area; only x is non-zero. */
    public static Point getRightInset(Context context) {
        Point[] sizes = getAppAndRealSize(context);
        return new Point(Math.max(0, sizes[1].x - sizes[0].x), 0);
    }

    private static Point[] getAppAndRealSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point app = new Point();
        Point real = new Point();
        display.getSize(app);
        display.getRealSize(real);
        return new Point[] {app, real};
    }
}
