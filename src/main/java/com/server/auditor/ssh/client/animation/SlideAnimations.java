/*
 * Two helpers that slide a container vertically by a given height and change another view's
 * visibility when an animation ends. showWithSlide moves the container down and makes
 * progressLayout visible once that slide ends. hideWithSlide moves the container up while fading
 * contentLayout out, and hides contentLayout when the fade ends. Neither slide keeps its end
 * position.
 */
package com.server.auditor.ssh.client.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimations {

    public static void showWithSlide(final View progressLayout, View animationSourceViewContainer, int slideSourceViewHeight, long animDuration) {
        // Moves the container from its place down by slideSourceViewHeight pixels; only Y changes.
        Animation slide = new TranslateAnimation(0, 0, 0, slideSourceViewHeight);
        slide.setDuration(animDuration);

        // With fill-after off, the container snaps back to where it started once the slide ends.
        slide.setFillAfter(false);
        slide.setFillEnabled(true);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // This is the only place progressLayout becomes visible, and it needs the slide to
                // run.
                progressLayout.setVisibility(View.VISIBLE);
            }
        });

        // With a null container no animation starts, so the listener never fires and
        // progressLayout keeps its old visibility.
        if (animationSourceViewContainer != null) {
            animationSourceViewContainer.setAnimation(slide);
            animationSourceViewContainer.startAnimation(slide);
        }
    }

    public static void hideWithSlide(View contentLayout, View animationSourceViewContainer, int slideSourceViewHeight, long animDuration) {
        // The negated height slides the container upward by the same distance showWithSlide moves
        // it down.
        Animation slide = new TranslateAnimation(0, 0, 0, -slideSourceViewHeight);
        slide.setDuration(animDuration);
        slide.setFillAfter(false);
        slide.setFillEnabled(true);

        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(animDuration);

        // The hide is tied to the fade, not the slide, so it still happens when the container is
        // null.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentLayout.setVisibility(View.GONE);
            }
        });

        if (animationSourceViewContainer != null) {
            animationSourceViewContainer.setAnimation(slide);
            animationSourceViewContainer.startAnimation(slide);
        }

        // The fade runs on contentLayout whether or not the container exists, and it lasts as long
        // as the slide.
        contentLayout.setAnimation(fadeOut);
        contentLayout.startAnimation(fadeOut);
    }
}
