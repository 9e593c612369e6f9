/*
 * Holds the fixed key names, the default key lists and the name-to-drawable maps of the additional
 * keyboard as shared constants. KeyLabelUtils.setKeyLabel reads the two maps to decide whether a
 * key is drawn as an icon. The maps are filled once in the static initializer, and the class
 * cannot be instantiated.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

/**
 * Names of the keys the additional keyboard knows. The names are what the shortcut groups store,
 * and TerminalActivity sends each by its name.
 */
public final class DefaultShortcuts {

    /**
     * Several arrays below reuse these constants, so every list holds the same strings and
     * compares equal by name.
     */
    public static final String CTRL = "Ctrl";
    public static final String ALT = "Alt";
    public static final String ARROWS = "Arrows";
    /**
     * A single key name for the whole range, apart from the separate names in PHYSICAL_EXTRA_KEYS.
     */
    public static final String FUNCTION_KEYS = "F1-F12";
    public static final String KEYBOARD = "Keyboard";
    public static final String MORE = "More";
    public static final String PREVIOUS_TAB = "Prev Tab";
    public static final String NEXT_TAB = "Next Tab";

    /** Left, right, up, down, home, end, page up, page down. */
    public static final String[] arrowKeys = {"←", "→", "↑", "↓", "Home", "End", "PgUp", "PgDn"};

    /**
     * CTRL and ALT are included by constant, so these entries equal the entries of buttonNames.
     */
    public static final String[] extraKeys = {"Esc", "Tab", CTRL, ALT, "Enter", "Del", "Backspace", "Ins"};

    /** The modifier keys whose state the keyboard keeps, in the order of the state arrays. */
    public static final String[] buttonNames = {CTRL, ALT};

    /**
     * Of the default groups, only PRO_SHORTCUTS contains these two names; BASE_KEYS also lists
     * them.
     */
    public static final String[] SYNC_KEYS = {PREVIOUS_TAB, NEXT_TAB};

    /**
     * Ten names: PRO_SHORTCUTS and BASIC_SHORTCUTS have eight each and share six, so their union
     * without duplicates is 6 + 2 + 2 = 10.
     */
    public static final String[] BASE_KEYS = {CTRL, ALT, "Esc", "Tab", ARROWS, FUNCTION_KEYS, KEYBOARD, MORE,
            PREVIOUS_TAB, NEXT_TAB};

    /**
     * Holds the eight names of arrowKeys in another order (up and down before left and right), so
     * code should look keys up by name, not by index.
     */
    public static final String[] PHYSICAL_KEYS = {"↑", "↓", "←", "→", "Home", "End", "PgUp", "PgDn",
            "Ins", "Del", "Enter", "Backspace"};

    public static final String[] PHYSICAL_EXTRA_KEYS = {"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8",
            "F9", "F10", "F11", "F12"};

    /**
     * Each entry is one key name written as a combination, distinct from the CTRL modifier name.
     */
    public static final String[] PHYSICAL_OTHER_KEYS = {"Ctrl+C", "Ctrl+D", "Ctrl+Z", "Ctrl+L", "Ctrl+R",
            "Ctrl+A", "Ctrl+E", "Ctrl+U", "Ctrl+W"};

    /**
     * The backslash entry is a single character, escaped in source.
     */
    public static final String[] VIRTUAL_KEYS = {"|", "/", "\\", "-", "_", "~", "$", "*"};

    public static final String[] VIRTUAL_EXTRA_KEYS = {":", ";", "'", "\"", "`", "&", "!", "?"};

    public static final String[] VIRTUAL_OTHER_KEYS = {"(", ")", "[", "]", "{", "}", "<", ">", "=", "+",
            "#", "%", "^", "@"};

    /** Default groups of four; the pro set holds the tab keys that need sync. */
    public static final String[] PRO_SHORTCUTS = {"Esc", "Tab", CTRL, ALT, PREVIOUS_TAB, NEXT_TAB, ARROWS, FUNCTION_KEYS};

    /**
     * Eight names, so two groups of four, like PRO_SHORTCUTS.
     */
    public static final String[] BASIC_SHORTCUTS = {"Esc", "Tab", CTRL, ALT, ARROWS, FUNCTION_KEYS, KEYBOARD, MORE};

    /**
     * Twelve names, so three groups of four.
     */
    public static final String[] COMMON_SHORTCUTS = {"↑", "↓", "←", "→", "|", "/", "-", "~",
            "Ctrl+C", "Ctrl+D", "Ctrl+Z", "Ctrl+L"};

    /** Keys drawn as icons instead of their names, for the light and the dark style. */
    public static final HashMap<String, Integer> lightIcons = new HashMap<>();
    /**
     * A name missing from the map chosen by style is shown as text, so both maps should hold the
     * same keys.
     */
    public static final HashMap<String, Integer> darkIcons = new HashMap<>();

    static {
        // Only Backspace and KEYBOARD have icons; every other name shows as text.
        lightIcons.put("Backspace", R.drawable.ic_key_backspace_light);
        lightIcons.put(KEYBOARD, R.drawable.ic_key_keyboard_light);
        darkIcons.put("Backspace", R.drawable.ic_key_backspace_dark);
        darkIcons.put(KEYBOARD, R.drawable.ic_key_keyboard_dark);
    }

    private DefaultShortcuts() {
    }
}
