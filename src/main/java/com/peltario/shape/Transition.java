package com.peltario.shape;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Base abstraction describes all transitions for view.
 */

public abstract class Transition {
  protected int duration = 300;
  /**
   * NONE is null, so every "!= NONE" test also guards against calling a null transition.
   */
  public final static Transition NONE = null;
  public final static TransitionListener NO_FACTORY = null;

  /**
   * The single function to build transition animation
   *
   * @return the animation that plays with every transition.
   */
  public abstract ValueAnimator animateWith(View view, TransitionListener listener);

  public ValueAnimator animate(View view) {
    // Gives the subclass no listener.
    return animateWith(view, NO_FACTORY);
  }

  public interface TransitionListener {
  }


}
