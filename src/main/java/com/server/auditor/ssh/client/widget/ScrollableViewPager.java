/*
 * A ViewPager whose page swiping can be switched off with lockScroll and unlockScroll, and whose
 * page animations use a fixed duration. At construction, reflection swaps the pager's private
 * scroller for FixedScroller. When that swap fails, the stack trace is printed and the pager keeps
 * its own scroller.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ScrollableViewPager extends ViewPager {

    private boolean scrollLocked = false;

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, the pager never intercepts touches, so child views receive them instead of
        // the pager starting a swipe.
        return !scrollLocked && super.onInterceptTouchEvent(event);
    }

    public void lockScroll() {
        scrollLocked = true;
    }

    public void unlockScroll() {
        scrollLocked = false;
    }

    private void replaceScroller() {
        try {
            // Depends on the support ViewPager having a private field named mScroller; any
            // reflection failure is caught below.
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            f.set(this, new FixedScroller(this.getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // On old platforms a nested ViewPager is always treated as scrollable.
            return v != this && v instanceof ViewPager || super.canScroll(v, checkV, dx, x, y);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    public class FixedScroller extends Scroller {
        public FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignores the requested duration: every scroll runs for 500 ms with the decelerating
            // interpolator passed in the constructor.
            super.startScroll(startX, startY, dx, dy, 500);
        }
    }
}
