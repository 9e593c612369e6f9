package com.valmenex.terminal.selection;

/** Notified when a selection handle is flipped to stay inside the view. */
public interface HandleOverflowListener {
  /**
   * Called with {@code true} or {@code false} depending on whether the left handle
   * has flipped left or right.
   *
   * @param flipped Indicates whether the left handle overflowed to the right.
   */
  public void onLeftOverflow(boolean flipped);

  /**
   * Called with {@code true} or {@code false} depending on whether the right handle
   * has flipped left or right.
   *
   * @param flipped Indicates whether the right handle overflowed to the left.
   */
  public void onRightOverflow(boolean flipped);
}
