package com.valmenex.terminal.screen;

/**
 *
 * Creates screen object.
 *
 * @see TerminalDisplay
 */
public class ScreenFactory {

    /**
     * Creates TerminalDisplay object related with terminal type.
     * For example, if terminalType is vt100, the screen answers with the VT100 identification response,
     * otherwise with the VT102 one.
     * @param terminalType type of terminal
     * @param rows count of rows
     * @param columns count of columns
     * @return instance of terminal screen
     */
    public static TerminalDisplay createScreen(String terminalType, int rows, int columns) {
        // Any terminal type other than exactly "vt100", case included, gets the VT102 identity; a
        // null type throws.
        if (terminalType.equals("vt100")) {
            return new TerminalDisplay(rows, columns, EscapeCodes.VT100_ID_RESPONSE);
        } else {
            return new TerminalDisplay(rows, columns, EscapeCodes.VT102_ID_RESPONSE);
        }
    }
}
