/*
 * Turns a stream of characters into calls on a TerminalDisplay, with a small state machine driven
 * one character at a time. Plain characters are written to the screen. An ESC byte starts a
 * sequence, and the characters after it pick the next state: CSI parameters, private "?"
 * parameters, an OSC string, a character-set designator or an ESC # code. Numeric parameters build
 * up in a fixed array until a final character sends them to the screen. The sequence is then
 * cleared and the machine goes back to normal input. The state survives between feed calls, so a
 * sequence split across two chunks is still understood.
 */
package com.valmenex.terminal.buffer;

import com.valmenex.terminal.screen.TerminalDisplay;

/**
 * TerminalParser class is responsible for handling incoming stream
 * It is like brain of virtual terminal machine.
 */
public class TerminalParser {

    /**
     * Parser state: 0 normal text, 1 after ESC, 2 inside ESC [, 3 inside an OSC string, 4 after
     * ESC (, 5 after ESC ), 6 after ESC #, 7 inside a private "?" sequence.
     */
    private int state = 0;
    /**
     * Index of the parameter that digits are being added to; it stays between 0 and params.length
     * - 1.
     */
    private int paramIndex = 0;
    /**
     * Room for up to 30 parameters; every entry above paramIndex is zero, which lets resetSequence
     * clear only the used part.
     */
    private int[] params = new int[30];
    /**
     * Owns OSC parsing while in state 3 and returns the state to go back to, so its own progress
     * is kept between characters.
     */
    private final EscapeSequenceParser stringParser = new EscapeSequenceParser();
    private TerminalDisplay screen;

    public TerminalParser(TerminalDisplay screen) {
        this.screen = screen;
    }

    /**
     * Feeds parser with new string from input stream
     *
     * @param str string for input stream
     */
    public void feed(String str) {
        // Each character goes to processChar in order; an empty string does nothing, and a null
        // string throws NullPointerException here.
        char[] input = str.toCharArray();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            processChar(input[i]);
        }
    }

    /**
     * Handles one character against the current state, possibly calling the screen, and sets the
     * state for the next character.
     */
    private void processChar(char input) {
        switch (state) {
            case 0: // Normal input
                // 0x1b is ESC; it is not written to the screen and only moves to state 1.
                if (input == 0x1b) { // Escape
                    state = 1;
                } else {
                    screen.writeChar(input);
                }
                break;
            case 1: // Escape sequence
                switch (input) {
                    case '[':
                        state = 2;
                        break;
                    case ']':
                        state = 3;
                        break;
                    case '7':
                        screen.saveCursor();
                        state = 0;
                        break;
                    case '8':
                        screen.restoreCursor();
                        state = 0;
                        break;
                    case '(':
                        state = 4;
                        break;
                    case ')':
                        state = 5;
                        break;
                    case '#':
                        state = 6;
                        break;
                    case '\\':
                    case '6':
                        // These two finals end the sequence and also clear any parameters that are
                        // left over.
                        resetSequence();
                        state = 0;
                        break;
                    case 'M': // RI – Reverse Index – ESC M  Moves the cursor up its scrolling region.
                        screen.moveCursorVertically(true);
                        resetSequence();
                        state = 0;
                        break;
                    case 'D': // IND – Index – ESC D  Moves the cursor down its scrolling region.
                        screen.moveCursorVertically(false);
                        resetSequence();
                        state = 0;
                        break;
                    case 'E': // NEL – Next Line – ESC E  Moves the cursor to left margin on next line.
                        screen.cursorDownOrScroll();
                        resetSequence();
                        state = 0;
                        break;
                    case 'H': // HTSet – ESC H  Sets a horizontal tab at the current column.
                        screen.setTabStopAtCursor();
                        state = 0;
                        break;
                    case 'c':
                        state = 0;
                        break;
                    // ESC ? goes straight to the private-mode state, where parameters are
                    // collected as for ESC [ ?.
                    case '?':
                        state = 7;
                        break;
                    // These finals are accepted and dropped with no effect on the screen.
                    case '~':
                    case '}':
                    case '|':
                    case 'l':
                    case 'm':
                    case 'n':
                    case 'o':
                    case 'N':
                    case 'O':
                    case 'P':
                    case 'X':
                    case 'Z':
                    case 'F':
                    case '=':
                    case '>':
                        state = 0;
                        break;
                    case 'V':
                        // V and W switch the same buffer option on and off.
                        screen.setBufferOption(true);
                        state = 0;
                        break;
                    case 'W':
                        screen.setBufferOption(false);
                        state = 0;
                        break;
                    default:
                        state = 0;
                        break;
                }
                break;
            // Collects decimal parameters separated by ';' until a final letter or symbol picks
            // the action; a missing parameter reads as 0.
            case 2: // Escape [ codes
                switch (input) {
                    // A space gives up the sequence and goes back to normal input.
                    case ' ':
                        resetSequence();
                        break;
                    // A '?' after ESC [ moves to the private state and keeps any parameters
                    // collected so far.
                    case '?':
                        state = 7;
                        break;
                    case ';':
                        // Opens the next parameter slot and zeroes it; at the last slot (index 29)
                        // extra ';' are ignored, so later digits keep adding to that last value.
                        if (paramIndex < params.length - 1) {
                            paramIndex++;
                            params[paramIndex] = 0;
                        }
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // Adds one decimal digit: for "12", params[paramIndex] goes 0 → 1 → 12.
                        // Values past Integer.MAX_VALUE wrap around, as Java int arithmetic does.
                        params[paramIndex] *= 10;
                        params[paramIndex] += input - '0';
                        break;
                    case '@':
                        // A count of 0 (absent) means 1, so ESC [ @ and ESC [ 1 @ both pass 1.
                        screen.insertBlanks(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'n':
                        // The raw first parameter is passed on, so ESC [ n with no number passes
                        // 0.
                        screen.reportDeviceStatus(params[0], false);
                        resetSequence();
                        break;
                    case 'c': // Send device attributes
                        // The reply bytes come from the screen itself, and it sends them back
                        // through its own sendBytes.
                        screen.sendBytes(screen.getPendingBytes());
                        resetSequence();
                        break;
                    case 'm': // SGR - Select Graphics Rendition
                        // The whole array goes in with the last used index, so ESC [ m gives one
                        // parameter 0 and ESC [ 1;31 m gives params 1 and 31 with paramIndex 1.
                        screen.applySgr(params, paramIndex);
                        resetSequence();
                        break;
                    case 'J': // ED - Erase in Display
                        screen.eraseInDisplay(params[0]);
                        resetSequence();
                        break;
                    case 'K': // EL - Erase in Line
                        screen.eraseInLine(params[0]);
                        resetSequence();
                        break;
                    case 'L': // Insert lines
                        screen.reverseInsertLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'h': // Set mode
                        screen.setAnsiMode(params[0], true);
                        resetSequence();
                        break;
                    case 'l': // Reset mode
                        screen.setAnsiMode(params[0], false);
                        resetSequence();
                        break;
                    case 'r': // Set scrolling region
                        // One-based rows become zero-based: ESC [ 5;20 r passes 4 and 19, while
                        // ESC [ r with no numbers passes -1 and -1.
                        screen.setScrollRegion(params[0] - 1, params[1] - 1);
                        resetSequence();
                        break;
                    case 'd': // Move cursor to line
                        screen.moveToRow(params[0]);
                        resetSequence();
                        break;
                    case 'e':
                        screen.moveRowRelative(params[0]);
                        resetSequence();
                        break;
                    case 'G': // Set cursor to specific column (CHA)
                        // Only the column changes: ESC [ G and ESC [ 1 G both give column 0, and
                        // ESC [ 10 G gives column 9.
                        screen.moveCursorTo((params[0] == 0 ? 1 : params[0]) - 1, screen.getCursorRow(), 1);
                        resetSequence();
                        break;
                    case 'I':
                        screen.scrollUpBy(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'Z':
                        screen.scrollDownBy(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 't':  // Window management
                    case 'u':  // Save cursor
                        resetSequence();  // Ignore
                        break;
                    case 'g': // Clear tab stops
                        screen.clearTabStops(params[0]);
                        resetSequence();
                        break;
                    case '~':
                    case '}':
                    case '|':
                        resetSequence(); // Ignore
                        break;
                    case 'H':
                    case 'f':
                        // Row first, then column: ESC [ 3;7 H gives column 6 and row 2. The top
                        // margin is added to the row, and mode 2 is used instead of 0, when the
                        // active buffer is in reverse video; a missing parameter gives -1.
                        screen.moveCursorTo(params[1] - 1, (screen.getActiveBuffer().isReverseVideo() ? screen.getTopMargin() : 0) + params[0] - 1, screen.getActiveBuffer().isReverseVideo() ? 2 : 0);
                        resetSequence();
                        break;
                    case '`':
                        // The count passed is one less than requested: ESC [ ` passes 0 and ESC [
                        // 4 ` passes 3.
                        screen.insertCharacters((params[0] != 0 ? params[0] : 1) - 1);
                        resetSequence();
                        break;
                    case 'M':
                        screen.insertLines(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'P': // Delete characters
                        screen.eraseRowCharacters(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'b': // Repeat last char
                        screen.repeatLastCharacter(params[0]);
                        resetSequence();
                        break;
                    case 'B': // Move cursor down N lines
                        // The relative moves B, C, D, E and F add or subtract the count (default
                        // 1) from the current cursor; results outside the screen are left for
                        // moveCursorTo to handle.
                        screen.moveCursorTo(screen.getCursorColumn(), screen.getCursorRow() + (params[0] == 0 ? 1 : params[0]), 1);
                        resetSequence();
                        break;
                    case 'C': // Move cursor right N columns
                        screen.moveCursorTo(screen.getCursorColumn() + (params[0] == 0 ? 1 : params[0]), screen.getCursorRow(), 1);
                        resetSequence();
                        break;
                    case 'D': // Move cursor left N columns
                        screen.moveCursorTo(screen.getCursorColumn() - (params[0] == 0 ? 1 : params[0]), screen.getCursorRow(), 1);
                        resetSequence();
                        break;
                    case 'E': // Move cursor down N lines (CNL)
                        screen.moveCursorTo(0, screen.getCursorRow() + (params[0] == 0 ? 1 : params[0]), 1);
                        resetSequence();
                        break;
                    case 'F': // Move cursor up N lines (CPL)
                        screen.moveCursorTo(0, screen.getCursorRow() - (params[0] == 0 ? 1 : params[0]), 1);
                        resetSequence();
                        break;
                    case 'X': // Erase characters from cursor (ECH)
                        screen.deleteCharacters(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'A': { // Move cursor up N lines (CUU)
                        int n = params[0];
                        // A count of 0 (absent) moves up one row, as in the other relative moves.
                        int m = (n == 0) ? 1 : n;
                        screen.moveCursorTo(screen.getCursorColumn(), screen.getCursorRow() - m, 1);
                        resetSequence();
                        break;
                    }
                    case 'i':
                    case 'p':
                    case 'q':
                    case 's':
                    case 'v':
                    case 'w':
                    case 'x':
                    case 'y':
                    case 'z':
                    case '{':
                        resetSequence();  // Ignore
                        break;
                    case 'S': // Scroll up N lines
                        screen.scrollRegionUpBy(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'T': // Scroll down N lines
                        screen.scrollRegionDownBy(params[0] != 0 ? params[0] : 1);
                        resetSequence();
                        break;
                    case 'a':
                        resetSequence();  // Ignore
                        break;
                    default:
                        // Any other character goes to handleControlChar while the parser stays in
                        // state 2 with its parameters kept, so the sequence is still open.
                        screen.handleControlChar(input);
                        break;
                }
                break;
            case 3:
                // The OSC parser decides when the string ends by returning the state to go back
                // to.
                state = stringParser.feed(input, screen); // Xterm - handle OSC
                break;
            // Both designators work the same way: '0' turns the active buffer's inverse attribute
            // on, 'A' or 'B' turns it off, and anything else is handed to handleControlChar; each
            // case goes back to normal input.
            case 4: // ESC (
            case 5: // ESC )
                switch (input) {
                    case '0':
                        screen.getActiveBuffer().getAttributes().setInverse(true);
                        state = 0;
                        break;
                    case 'A':
                    case 'B':
                        screen.getActiveBuffer().getAttributes().setInverse(false);
                        state = 0;
                        break;
                    default:
                        screen.handleControlChar(input);
                        state = 0;
                        break;
                }
                break;
            case 6:
                // Finals 3 to 6 are consumed with no effect; any other character goes to
                // handleControlChar before returning to normal input.
                switch (input) {
                    case '3':
                        state = 0;
                        break;
                    case '4':
                        state = 0;
                        break;
                    case '5':
                        state = 0;
                        break;
                    case '6':
                        state = 0;
                        break;
                    case '8':
                        // ESC # 8 only clears the screen.
                        screen.clearScreen(); // Screen Alignment Test (DECALN)
                        state = 0;
                        break;
                    default:
                        screen.handleControlChar(input);
                        state = 0;
                        break;
                }
                break;
            case 7: // ESC [ ?
                // Parameters are built exactly as in state 2; the first one picks the private mode
                // or the report.
                switch (input) {
                    case ';':
                        if (paramIndex < this.params.length - 1) {
                            paramIndex++;
                            this.params[paramIndex] = 0;
                        }
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        this.params[this.paramIndex] *= 10;
                        // 48 is the code of '0', so this is the same digit step as in state 2.
                        this.params[this.paramIndex] += input - 48;
                        break;
                    case 'h': // Set mode
                        // We interpret params[0] as private mode type
                        this.screen.setMode(this.params[0], true);
                        // Clears the parameters so the next sequence starts from zero.
                        this.resetSequence();
                        break;
                    case 'J':
                    case 'K':
                        this.resetSequence();
                        break;
                    case 'l': // Reset mode
                        // We interpret params[0] as private mode type
                        this.screen.setMode(this.params[0], false);
                        this.resetSequence();
                        break;
                    // Save and restore of private modes are consumed without action.
                    case 'r': // Restore mode - ignore for now
                    case 's': // Save mode
                        this.resetSequence();
                        break;
                    case 'i':
                        this.resetSequence();
                        break;
                    case 'n':
                        // Dec cursor position or another status reports
                        this.screen.reportDeviceStatus(this.params[0], false);
                        this.resetSequence();
                        break;
                    default:
                        // Other characters go to handleControlChar while the parser stays in state
                        // 7, so the private sequence is still open.
                        screen.handleControlChar(input);
                        break;
                }
                break;
            // No transition sets any other state, so nothing is done here.
            default:
                break;
        }
    }

    /**
     * Goes back to normal input and zeroes only params[0..paramIndex]; because unused slots are
     * always zero, the whole array is clean afterwards.
     */
    private void resetSequence() {
        state = 0;
        for (int i = 0; i <= paramIndex; i++) {
            params[i] = 0;
        }
        paramIndex = 0;
    }
}
