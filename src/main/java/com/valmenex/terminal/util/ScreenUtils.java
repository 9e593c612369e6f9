/*
 * Static helpers for screen geometry and for snapping touch coordinates to the terminal's
 * character grid. The two Rect getters need the Context to be an Activity. Any exception,
 * including the cast failing, is reported and turns into a null result. The pixel-position helpers
 * clamp a coordinate to [0, max-1], turn it into a cell index clamped to [0, gridSize], and
 * multiply by the cell size to land on a cell boundary.
 */
package com.valmenex.terminal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.valmenex.terminal.logging.ExceptionReporter;

public class ScreenUtils {

    public static Rect getVisibleFrame(Context context) {
        Rect r = new Rect();

        try {
            Activity activity = (Activity) context;
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            return null;
        }

        return r;
    }

    public static Rect getScreenBounds(Context context) {
        Rect r = new Rect();

        try {
            Activity activity = (Activity) context;
            // Only right and bottom are set, so left and top stay 0.
            r.right = activity.getWindowManager().getDefaultDisplay().getWidth();
            r.bottom = activity.getWindowManager().getDefaultDisplay().getHeight();
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            return null;
        }

        return r;
    }

    public static int multiply(int widgetSize, int spacing) {
        return widgetSize * spacing;
    }

    public static int scaleAndSubtract(int value, float multiplier, float subtrahend) {
        return (int) (value * multiplier - subtrahend);
    }

    // integer quotient, clamped to [0, max]
    public static int clampQuotient(int dividend, int max, int divisor) {
        // dividend / divisor is integer division, so the value is truncated before the rounding:
        // 25/10 gives 2. A divisor of 0 throws ArithmeticException.
        final int quotient = Math.round(dividend / divisor - 0.0F);
        return quotient < 0 ? 0 : (quotient > max ? max : quotient);
    }

    // rounded float quotient, clamped to [0, max]
    public static int clampQuotientFloat(int dividend, int max, int divisor) {
        // Divides as floats before rounding, so 25/10 = 2.5 rounds to 3, unlike clampQuotient.
        final int quotient = Math.round((float)dividend / divisor - 0.0F);
        return quotient < 0 ? 0 : (quotient > max ? max : quotient);
    }

    public static int toPixelPosition(int event, int max, int terminalGridSize, int charSpacing) {
        if (event <  0) event = 0;
        if (event >= max) event = max - 1;
        // With event 25, spacing 10 and grid 80, the cell is 3 and the result is 30.
        return multiply(clampQuotientFloat(event, terminalGridSize, charSpacing), charSpacing);
    }

    public static int toPixelPositionWithPadding(int event, int max, int terminalGridSize, int charSpacing, int padding) {
        if (event <  0) event = 0;
        if (event >= max) event = max - 1;
        // The padding is added back after being subtracted, so the two cancel: event 25, spacing
        // 10 and padding 4 give cell 2 and 4 + (20 - 4) = 20.
        return padding + scaleAndSubtract(clampQuotient(event, terminalGridSize, charSpacing), charSpacing, padding);
    }
}
