/*
 * Looks up a TerminalKey by button position and terminal mode name. It chooses between two
 * 21-entry key arrays through a map that is filled once when the class loads.
 */
package com.valmenex.terminal;

import java.util.HashMap;

public class TerminalKeyMap {

    /**
     * Positions 0-3 hold Ctrl, Alt, Return and BackSpace, 4-7 the arrows, 8 Esc, and 9 onward the
     * function keys; positions 18-20 here all repeat Key_F10_VT100.
     */
    private static final TerminalKey[] VT100_KEYS = {
        TerminalKey.Key_Ctrl,    TerminalKey.Key_Alt, TerminalKey.Key_Return, TerminalKey.Key_BackSpace,
        TerminalKey.Key_UpArrow, TerminalKey.Key_DownArrow, TerminalKey.Key_RightArrow, TerminalKey.Key_LeftArrow,
        TerminalKey.Key_Esc,     TerminalKey.Key_F1, TerminalKey.Key_F2, TerminalKey.Key_F3, TerminalKey.Key_F4,
        TerminalKey.Key_F5_VT100, TerminalKey.Key_F6_VT100, TerminalKey.Key_F7_VT100, TerminalKey.Key_F8_VT100,
        TerminalKey.Key_F9_VT100, TerminalKey.Key_F10_VT100, TerminalKey.Key_F10_VT100, TerminalKey.Key_F10_VT100
    };

    private static final TerminalKey[] XTERM_KEYS = {
        TerminalKey.Key_Ctrl,    TerminalKey.Key_Alt, TerminalKey.Key_Return, TerminalKey.Key_BackSpace,
        TerminalKey.Key_UpArrow, TerminalKey.Key_DownArrow, TerminalKey.Key_RightArrow, TerminalKey.Key_LeftArrow,
        TerminalKey.Key_Esc,     TerminalKey.Key_F1, TerminalKey.Key_F2, TerminalKey.Key_F3, TerminalKey.Key_F4,
        TerminalKey.Key_F5_XTERM, TerminalKey.Key_F6_XTERM, TerminalKey.Key_F7_XTERM, TerminalKey.Key_F8_XTERM,
        TerminalKey.Key_F9_XTERM, TerminalKey.Key_F10_XTERM, TerminalKey.Key_F11_XTERM, TerminalKey.Key_F12_XTERM
    };

    private static final HashMap<String, TerminalKey[]> KEY_MAPS = new HashMap<String, TerminalKey[]>();

    static {
        registerMaps();
    }

    private static void registerMaps() {
        KEY_MAPS.put("", VT100_KEYS);
        KEY_MAPS.put("xterm", XTERM_KEYS);
        KEY_MAPS.put("", XTERM_KEYS);
    }

    public static TerminalKey getKey(int key, String terminalMode) {
        // Both arrays have 21 entries, so checking against XTERM_KEYS.length bounds either one; an
        // unknown mode or a negative or too-large index returns null. For example, getKey(9,
        // "xterm") returns Key_F1.
        if (!KEY_MAPS.containsKey(terminalMode) ||
                key < 0 ||
                key >= XTERM_KEYS.length) {
            return null;
        }

        return KEY_MAPS.get(terminalMode)[key];
    }
}
