/*
 * Builds an unstarted ValueAnimator that moves a circle's drawn radius from its maximum down to
 * its resting radius, storing each frame's value in the shape and invalidating the view so it
 * redraws; the caller starts it.
 */
package com.peltario.animation;

import android.animation.ValueAnimator;
import android.view.View;

import com.peltario.circle.CircleShape;
import com.peltario.shape.Shape;
import com.peltario.shape.ShapeAnimator;

public class ExpandAnimator extends ShapeAnimator {

    @Override
    public ValueAnimator animate(final View view, final Shape shape, final ShapeAnimator.Listener listener) {
        final ValueAnimator gradientAnimator;
        // Any shape that is not a CircleShape throws ClassCastException here.
        final CircleShape circle = (CircleShape) shape;
        gradientAnimator = ValueAnimator.ofFloat(circle.getMaxRadius(), circle.getRadius());
        gradientAnimator.setStartDelay(startDelay);
        gradientAnimator.setDuration(duration).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circle.setCurrentRadius((float) animation.getAnimatedValue());
                // Exact float equality with the end value; onEnd is skipped when listener is
                // NO_LISTENER, which is null.
                if (circle.getCurrentRadius() == circle.getRadius() && listener != NO_LISTENER) {
                    listener.onEnd();
                }
                view.invalidate();
            }
        });

        return gradientAnimator;
    }
}
