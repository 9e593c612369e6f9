package com.valmenex.terminal.gesture;

/**
 * Direction of potential swipe
 */
enum SwipeDirection {
    RightToLeft,
    LeftToRight,
    TopToBottom,
    BottomToTop,
}
