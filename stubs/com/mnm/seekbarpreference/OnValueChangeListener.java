/*
 * Stand-in for the seek-bar preference library's value listener (com.mnm.seekbarpreference),
 * which no registry serves: told the new value while the bar moves.
 */
package com.mnm.seekbarpreference;

public interface OnValueChangeListener {
    void onValueChanged(int value);
}
