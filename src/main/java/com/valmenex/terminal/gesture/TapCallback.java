/*
 * Receives double taps, plus confirmed single taps and long presses with their touch events.
 */
package com.valmenex.terminal.gesture;

import android.view.MotionEvent;

public interface TapCallback {
    public void onDoubleTap();

    public void onSingleTapConfirmed(MotionEvent e);

    public void onLongPress(MotionEvent e);
}
