/*
 * A CoordinatorLayout behavior that lifts its view above any overlapping snackbar and animates it
 * back when the snackbar is removed. While a snackbar moves, the offset is recomputed from all
 * overlapping snackbars and applied directly. It is applied only when the value differs from the
 * last one. During layout, the child is first placed by the parent and then passed through an
 * edge-offset step.
 */
package com.server.auditor.ssh.client.widget.fab;

import android.graphics.Rect;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

import java.util.List;

public class CustomFabBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * On API levels below 11, no snackbar counts as a dependency, so the snackbar callbacks do not
     * fire.
     */
    private static final boolean isSdkSupported = Build.VERSION.SDK_INT >= 11;

    /**
     * Last offset applied, starting at zero, so an unchanged offset is not set again.
     */
    private float lastTranslation;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isSdkSupported && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            translateForSnackbar(parent, child);
        }
        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            // The view animates back to its resting position, and the null listener clears any
            // listener left on the animator.
            ViewCompat.animate(child).translationY(0f).setListener((ViewPropertyAnimatorListener) null);
        }
    }

    private void translateForSnackbar(CoordinatorLayout parent, View fab) {
        if (fab.getVisibility() == View.VISIBLE) {
            float translationY = getSnackbarTranslation(parent, fab);
            if (translationY != lastTranslation) {
                // A running animation, such as the slide back after a removal, is cancelled so it
                // does not override the offset set directly.
                ViewCompat.animate(fab).cancel();
                ViewCompat.setTranslationY(fab, translationY);
                lastTranslation = translationY;
            }
        }
    }

    // Lowest offset needed to keep the view above every overlapping snackbar
    private float getSnackbarTranslation(CoordinatorLayout parent, View child) {
        float translation = 0;
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View view = dependencies.get(i);
            if (view instanceof Snackbar.SnackbarLayout && parent.doViewsOverlap(child, view)) {
                // Example: a 144 px snackbar at translationY 0 gives -144, and while it slides in
                // at translationY 100 it gives -44. The minimum keeps the largest upward shift.
                translation = Math.min(translation, ViewCompat.getTranslationY(view) - view.getHeight());
            }
        }
        return translation;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        // The parent lays the child out normally first; returning true tells the parent that the
        // behavior has handled the layout.
        parent.onLayoutChild(child, layoutDirection);
        offsetInsideLayout(parent, child);
        return true;
    }

    // Shifts a view touching a layout edge by the matching side of the bounds
    private void offsetInsideLayout(CoordinatorLayout parent, View child) {
        Rect bounds = new Rect();

        if (bounds.centerX() > 0 && bounds.centerY() > 0) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int offSetX = 0;
            int offSetY = 0;
            // The horizontal and vertical checks are independent, and the right and bottom edges
            // take precedence over the left and top.
            if (child.getRight() >= parent.getWidth() - lp.rightMargin) {
                offSetX = bounds.right;
            } else if (child.getLeft() <= lp.leftMargin) {
                offSetX = -bounds.left;
            }
            if (child.getBottom() >= parent.getBottom() - lp.bottomMargin) {
                offSetY = bounds.bottom;
            } else if (child.getTop() <= lp.topMargin) {
                offSetY = -bounds.top;
            }
            child.offsetTopAndBottom(offSetY);
            child.offsetLeftAndRight(offSetX);
        }
    }
}
