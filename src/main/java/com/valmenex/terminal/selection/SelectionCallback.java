/*
 * Callbacks fired as a selection changes, scrolls or has a handle grabbed.
 */
package com.valmenex.terminal.selection;

public interface SelectionCallback {
  public void onSelectionChanged();
  public void onScrollRequested(int scrollLines, boolean scrollUp);
  public void onHandleGrabbed(boolean cursorSelected);
}
