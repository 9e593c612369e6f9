/*
 * Callbacks for navigation made from touch gestures: eight key actions, a line scroll flagged by
 * whether a finger drove it, and a pinch zoom factor.
 */
package com.valmenex.terminal.gesture;

/**
 * Receives the keys and scrolls that TerminalSwipeDetector makes of touch gestures.
 */
public interface NavigationListener {
    void arrowUp();

    void arrowDown();

    void arrowLeft();

    void arrowRight();

    void pageUp();

    void pageDown();

    void home();

    void end();

    /** Scrolls the buffer by lines; positive is up. */
    void scroll(int lines, boolean fingerScroll);

    /** A pinch, as the ratio of the new to the old finger distance. */
    void zoom(float scale);
}
