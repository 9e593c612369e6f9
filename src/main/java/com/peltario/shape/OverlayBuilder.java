/*
 * Wraps one OverlayLayout in a chainable API. The constructor builds the overlay with no target
 * and a round-rect shape, and records the parent. Each setter forwards to the overlay and returns
 * the builder. show() and dismiss() start the overlay's enter and exit sequences.
 */
package com.peltario.shape;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.View;

import com.peltario.shape.path.DisplayUtils;

/**
 * Simple interface manipulates OverlayLayout calls.
 */

public class OverlayBuilder {
  private OverlayLayout overlay;
  private Context context;

  /**
   * Starts the exit chain and then drops the overlay, so the builder has nothing left to act on
   * afterwards.
   */
  public void dismiss() {
    overlay.startExitAnimations();
    overlay = null;
  }

  public interface DismissListener {
    public void onDismissed();
  }

  /**
   * Sets the defaults: no target view, zero margin and no touch forwarding. attachTo only records
   * the parent and insertion index; the overlay joins the hierarchy later, in show().
   */
  public OverlayBuilder(View parent) {
    context = parent.getContext();
    overlay = new OverlayLayout(context, this);
    overlay.configureTarget(null, new RoundRectShape(), 0, false);
    overlay.attachTo(parent);
  }

  public OverlayBuilder setTarget(View target, Shape shape, boolean forwardTouches) {
    // The target always gets a fixed 10dp margin, converted to pixels for this context.
    return applyTarget(target, shape, DisplayUtils.dpToPx(context, 10f), forwardTouches);
  }

  private OverlayBuilder applyTarget(View target, Shape shape, int gap, boolean forwardTouches) {
    overlay.configureTarget(target, shape, gap, forwardTouches);
    return this;
  }

  public OverlayBuilder setOverlayColor(@ColorInt int color) {
    overlay.setBackgroundColor(color);
    return this;
  }

  public OverlayBuilder setEnterAnimator(ShapeAnimator animator) {
    // Pairs the enter animator with ShapeAnimator.NONE, so this call leaves the overlay without a
    // shape exit animation.
    return setAnimators(animator, ShapeAnimator.NONE);
  }

  public OverlayBuilder setAnimators(ShapeAnimator enterAnimator, ShapeAnimator exitAnimator) {
    overlay.setAnimators(enterAnimator, exitAnimator);
    return this;
  }

  public OverlayBuilder setContentFactory(ViewFactory factory) {
    // Both transitions are Transition.NONE, which is null, so this content appears and hides by
    // alpha alone.
    overlay.setContentTransitions(factory, Transition.NONE, Transition.NONE);
    return this;
  }

  public OverlayBuilder addContentFactory(ViewFactory factory) {
    overlay.addContentFactory(factory, Transition.NONE, Transition.NONE);
    return this;
  }

  public OverlayBuilder setCancelable(boolean cancelable) {
    overlay.setCancelable(cancelable);
    return this;
  }

  public void show() {
    overlay.show();
  }
}
