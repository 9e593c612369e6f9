/*
 * Holds fixed int resource identifiers for the left, middle and right text selection handle
 * drawables in a nested class.
 */
package com.valmenex.terminal;

public final class Resources2 {
    public static final class Drawable2 {
        public static final int text_select_handle_left_mtrl_alpha = 0x7f0201c5;
        public static final int text_select_handle_middle_mtrl_alpha = 0x7f0201c6;
        public static final int text_select_handle_right_mtrl_alpha = 0x7f0201c7;
    }

}
