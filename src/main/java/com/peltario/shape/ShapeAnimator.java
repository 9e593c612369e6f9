/*
 * Base for animators that return a ValueAnimator driving a Shape; subclasses read startDelay and
 * duration, which defaults to 300 milliseconds.
 */
package com.peltario.shape;

import android.animation.ValueAnimator;
import android.view.View;

public abstract class ShapeAnimator {

    public static final ShapeAnimator NONE = null;

    /**
     * Null sentinel that subclasses compare against before calling onEnd.
     */
    public static final Listener NO_LISTENER = null;

    protected long startDelay;
    protected int duration = 300;

    public abstract ValueAnimator animate(View view, Shape shape, Listener listener);

    public ValueAnimator animate(View view, Shape shape) {
        return animate(view, shape, NO_LISTENER);
    }

    public interface Listener {
        void onEnd();
    }

}
