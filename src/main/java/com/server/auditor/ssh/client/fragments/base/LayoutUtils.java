/*
 * Sizes and animates a wrapped content frame. applyLayoutWidth reads a boolean resource to tell
 * tablets from other devices: tablets get a top margin and a listener that resizes the frame after
 * each layout pass of the root, while other devices get full width at once. applyFadeInAnimation
 * attaches a fade-in to the root on its own.
 */
package com.server.auditor.ssh.client.fragments.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.server.auditor.ssh.client.R;

public class LayoutUtils {

    public static void applyLayoutWidth(final View rootView, final ViewGroup group) {
        Resources res = rootView.getContext().getResources();
        boolean isTablet = res.getBoolean(R.bool.isTablet);
        if (isTablet) {
            applyTopMargin(group);

            // On tablets the content width follows a fraction of the root width per orientation
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                        oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Posting moves the resize out of the running layout pass; setLayoutParams
                    // asks for a new layout, which fires this listener again and sets the same
                    // width.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams params = group.getLayoutParams();

                            switch (rootView.getContext().getResources().getConfiguration
                                    ().orientation) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    // Example: a 1000 px wide root gives a 950 px frame in
                                    // portrait and 650 px in landscape; any other orientation
                                    // value leaves the width as it was.
                                    params.width = (int) (rootView.getWidth() * 0.95);
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    params.width = (int) (rootView.getWidth() * 0.65);
                                    break;
                            }

                            group.setLayoutParams(params);
                        }
                    });
                }
            });
        } else {
            ViewGroup.LayoutParams params = group.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            group.setLayoutParams(params);
        }
    }

    private static void applyTopMargin(ViewGroup group) {
        Resources r = group.getContext().getResources();
        // Converts 15 dp to pixels for the screen density, e.g. 30 px at a density factor of 2.0.
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15,
                r.getDisplayMetrics()
        );

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) group.getLayoutParams();
        // The cast needs the frame's parent to supply margin-aware layout params. The margin is
        // stored without calling setLayoutParams and takes effect on a later layout, such as the
        // one the tablet listener triggers.
        params.setMargins(0, px, 0, 0);
    }

    public static void applyFadeInAnimation(View rootView) {
        Animation aniFadeIn = AnimationUtils.loadAnimation(rootView.getContext(), R.anim
                .alpha_in);
        // setAnimation only schedules the animation; it runs when the view is next drawn.
        rootView.setAnimation(aniFadeIn);
    }
}
