package com.valmenex.terminal;

/**
 * Handling of DEC Special Character and Line Drawing Set.
 */
public class DecGraphics {

    private static final char[] MAPPING = new char[0x80];
    static {
        for (char i = 0; i < 0x80; i++) {
            MAPPING[i] = i;
        }

        // Fill 0-32 chars
        MAPPING['_'] = 0x20;
        MAPPING['b'] = 0x2409;
        MAPPING['c'] = 0x240c;
        MAPPING['d'] = 0x240d;
        MAPPING['e'] = 0x240a;
        MAPPING['h'] = 0x2424;
        MAPPING['i'] = 0x240b;
        MAPPING['}'] = 0x00a3;
        MAPPING['f'] = 0x00b0;

        // Custom
        MAPPING['`'] = 0x2b25;  // diamond
        MAPPING['~'] = 0x2022;
        MAPPING['y'] = 0x2264;
        MAPPING['|'] = 0x2260;
        MAPPING['z'] = 0x2265;
        MAPPING['g'] = 0x00b1;
        MAPPING['{'] = 0x03c0;
        MAPPING['.'] = 0x25bc; //down
        MAPPING[','] = 0x25c0; //left
        MAPPING['+'] = 0x25b6; //right
        MAPPING['-'] = 0x25b2; //up
        MAPPING['h'] = 0x0023; //#
        MAPPING['a'] = 0x2592; //board
        MAPPING['0'] = 0x2588; //block

        // Line drawing set
        MAPPING['q'] = 0x2500; // Horizontal line
        MAPPING['x'] = 0x2502; // Vertical line
        MAPPING['m'] = 0x2514; // Bottom left corner
        MAPPING['j'] = 0x2518; // Bottom right corner
        MAPPING['l'] = 0x250c; // Upper left corner
        MAPPING['k'] = 0x2510; // Upper right corner
        MAPPING['w'] = 0x252c; // T facing down
        MAPPING['u'] = 0x2524; // Reverse T
        MAPPING['t'] = 0x251c; // T facing right
        MAPPING['v'] = 0x2534; // T facing up
        MAPPING['n'] = 0x253c; // Plus sign
        MAPPING['o'] = 0x23ba; // Scan line 1
        MAPPING['p'] = 0x23bb; // Scan line 3
        MAPPING['r'] = 0x23bc; // Scan line 7
        MAPPING['s'] = 0x23bd; // Scan line 9
    }

    public static char translate(char ch) {
        return ch < 0x80 ? MAPPING[ch] : ' ';
    }
}
