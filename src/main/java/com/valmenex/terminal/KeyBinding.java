/*
 * Turns a label string into one of three kinds of binding: a control action, a terminal key or
 * another key. The constructor stores the text and classifies it once. Each getter returns its
 * value only for the stored kind and null otherwise.
 */
package com.valmenex.terminal;

public class KeyBinding {

    public enum ControlAction {
        Disable,
        IncreaseFontSize,
        DecreaseFontSize,
        Close,
        Hide,
        SwipeRight,
        SwipeLeft,
    }

    public enum KeyType {
        Control_Key,
        Terminal_Key,
        Other_Key
    }

    public enum OtherKey {
        Tab,
        Space,
        CtrlC,
        CtrlX,
        CtrlZ,
        CtrlL,
        Dot,
        Slash,
        Colon,
        Question,
        Minus,
        Dollar
    }

    private TerminalKey terminalKey;
    private ControlAction controlAction;
    private OtherKey otherKey;
    private String text;
    private KeyType type;

    /**
     * Positions matter: 0-6 follow ControlAction order, 7-15 follow BACK_KEYS order, and 16-27
     * follow OtherKey order.
     */
    private static final String[] LABELS = {"Disabled", "Increase font size", "Decrease font size", "Close", "Hide", "Next Terminal Tab", "Previous Terminal Tab",
            "Key_BackSpace", "", "Key_Return", "", "", "Key_UpArrow", "Key_DownArrow", "Key_RightArrow", "Key_LeftArrow", "Tab", "Space",
            "", "", "", "", "", "/", ":", "?", "-", "$"};

    private static final TerminalKey[] BACK_KEYS = {TerminalKey.Key_BackSpace, TerminalKey.Key_Esc, TerminalKey.Key_Return, TerminalKey.Key_Ctrl, TerminalKey.Key_Alt, TerminalKey.Key_UpArrow,
            TerminalKey.Key_DownArrow, TerminalKey.Key_RightArrow, TerminalKey.Key_LeftArrow};

    public KeyBinding(String t) {
        text = t;
        type = parseBoundText();
    }

    public KeyType parseBoundText() {
        return parseText(text);
    }

    /**
     * Text must be non-null. Unknown text keeps index 0 and so parses as Disable, and a label
     * listed more than once matches its first position.
     */
    public KeyType parseText(String text) {
        int index = 0;
        for (int i = 0; i < LABELS.length; i++) {
            if (text.equals(LABELS[i])) {
                index = i;
                break;
            }
        }
        // Only the field for the chosen kind is written; the type field itself is set only by the
        // constructor.
        KeyType type;
        if (index <= 6) {
            type = KeyType.Control_Key;
            controlAction = ControlAction.values()[index];
        } else if (index <= 15) {
            type = KeyType.Terminal_Key;
            // Subtracts the 7 control actions: Key_UpArrow at index 12 gives BACK_KEYS[5], which
            // is Key_UpArrow.
            terminalKey = BACK_KEYS[index - ControlAction.values().length];
        } else {
            type = KeyType.Other_Key;
            // Subtracts the 7 actions and the 9 back keys: the slash label at index 23 gives
            // OtherKey index 7, which is Slash.
            otherKey = OtherKey.values()[index - ControlAction.values().length - BACK_KEYS.length];
        }
        return type;
    }


    public boolean isEnabled() {
        // False only for the exact Disabled label; unknown text parses as Disable yet still
        // reports as enabled.
        return !text.equals(LABELS[0]);
    }

    public ControlAction getControlAction() {
        return (type == KeyType.Control_Key) ? controlAction : null;
    }

    public TerminalKey getTerminalKey() {
        return (type == KeyType.Terminal_Key) ? terminalKey : null;
    }

    public OtherKey getOtherKey() {
        return (type == KeyType.Other_Key) ? otherKey : null;
    }
}
