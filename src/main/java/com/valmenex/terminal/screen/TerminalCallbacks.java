/*
 * Events a terminal display sends out: redraw, scroll, bell and resize.
 */
package com.valmenex.terminal.screen;

public interface TerminalCallbacks {

    void onRefresh();

    void onScroll(int top, int bottom);

    void onBell();

    void onResize(int width, int height);

}
