package com.server.auditor.ssh.client.fragments.containers;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Pull-to-refresh container whose refresh gesture depends on the scroll position of chosen
 * children rather than only its direct child.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    // Children whose scroll position decides whether a refresh swipe may start
    private View[] mSwipeableChildren;

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks each id up under this layout and replaces any earlier list; an id that is not found
     * leaves a null entry, which canChildScrollUp() skips.
     */
    public void setSwipeableChildren(final int ... ids) {
        assert ids != null;
        mSwipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            mSwipeableChildren[i] = findViewById(ids[i]);
        }
    }

    /**
     * Tells the super class whether the children can still scroll up.
     * The swipe to refresh gesture only starts when this returns false.
     */
    @Override
    public boolean canChildScrollUp() {
        // With no children registered, or only hidden or missing ones, this returns true, so a
        // swipe never starts a refresh.
        if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
            // Iterate through the scrollable children and check if any of them can not scroll up
            for (View v : mSwipeableChildren) {
                // One visible child resting at its top is enough to let the refresh gesture begin.
                if (v != null && v.isShown() && !canScrollUp(v)) {
                    // We've found a view that can not scroll, so disallow any child views to scroll
                    return false;
                }
            }
        }

        // If we reach here, then children can scroll up
        return true;
    }

    /**
     * Checks whether the given View can scroll up.
     */
    private static boolean canScrollUp(View v) {
        // From API 14 on, the view answers for itself; -1 asks about scrolling toward the top.
        if (Build.VERSION.SDK_INT >= 14) {
            // For ICS and above, ask the view itself
            return ViewCompat.canScrollVertically(v, -1);
        } else {
            // Otherwise we'll use a heuristic
            if (v instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) v;
                // An empty list cannot scroll. Otherwise it can scroll up if the first item is
                // scrolled out of view, or if it sits above the top padding.
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                            || absListView.getChildAt(0)
                                        .getTop() < absListView.getPaddingTop());
            } else {
                // Plain views count as scrolled only when their scroll offset is above zero.
                return v.getScrollY() > 0;
            }
        }
    }

    /**
     * Hands the request straight to the parent without recording it in this layout.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // Pass the request on to the parent
        getParent().requestDisallowInterceptTouchEvent(b);
    }
}
