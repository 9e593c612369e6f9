/*
 * Callback interface a TerminalView reports to. Every method is a one-way notification with no
 * return value, and many pass the view so that one listener can serve several views.
 */
package com.valmenex.terminal.view;

import android.view.MotionEvent;

import com.valmenex.terminal.TerminalKey;

import java.util.ArrayList;

/**
 * Status events of a TerminalView for its host: keys sent by gestures, modifier changes, taps,
 * copy mode and its menus, font size, keyboard and resize requests.
 */
public interface SelectionListener {
    void onKeySent(String keyName);

    void onOutOfMemory();

    void onBell();

    void onModifierKeyChanged(TerminalView view, TerminalKey key, boolean pressed);

    /**
     * Carries both the requested and the current size, rows before columns.
     */
    void onResizeRequested(int rows, int columns, int currentRows, int currentColumns);

    void onKeyboardVisibilityChanged(TerminalView view, boolean visible);

    void onTapWithoutLinks(TerminalView view);

    /**
     * links holds every link the tap found, and event is the touch that produced the tap.
     */
    void onLinksTapped(TerminalView view, ArrayList<String> links, MotionEvent event);

    void onCopyModeFinished();

    void onFontSizeChanged(TerminalView view);

    void onShowCopyMenu(TerminalView view);

    void onShowPasteMenu(TerminalView view);

    void onSelectionUpdated();
}
