/*
 * Adapts GestureDetector callbacks to a TapCallback. Only confirmed single taps, double taps and
 * long presses are forwarded, and each is silently dropped while no listener is set. Every other
 * callback does nothing, returning true for fling, scroll and double-tap events and false for down
 * and single tap up.
 */
package com.valmenex.terminal.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureListener implements
        GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    /**
     * May be replaced or set to null at any time through setListener; each dispatch method checks
     * it on every event.
     */
    private TapCallback listener;

    private void dispatchDoubleTap() {
        if (listener != null)
            listener.onDoubleTap();
    }

    private void dispatchSingleTap(MotionEvent event) {
        if (listener != null)
            listener.onSingleTapConfirmed(event);
    }

    private void dispatchLongPress(MotionEvent event) {
        if (listener != null)
            listener.onLongPress(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        dispatchLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    public void setListener(TapCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    /**
     * The detector calls this only after it has ruled out a double tap.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        dispatchSingleTap(event);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        dispatchDoubleTap();
        return true;
    }
}
