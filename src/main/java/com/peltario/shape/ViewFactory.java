package com.peltario.shape;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * This is just a simple interface for creating view, it is used in {@link com.peltario.shape.OverlayBuilder}
 * during view creation.
 * <p>
 * {@link ViewFactory} has nothing to do with android view lifecycle.
 * This is important to know if you used Adapter in your app that is based on the similar
 * design concept.
 */

public abstract class ViewFactory {
  /**
   * Return view that displays beside the OverlayLayout
   * The view usually add to parent hierarchy.
   *
   * @param parent the parent view.
   * @return the content view to add to hierarchy.
   */
  public abstract View createView(Context context, OverlayBuilder builder, ViewGroup parent);

  /**
   * Just indicate that parent layout has come up.
   * This is useful if you want to transit view after layout done.
   * However, in most of the case you don't need to add anything to this method.
   */
  public void onParentLayout() {
  }
}
