/*
 * Holds a terminal's 256-entry colour table plus the default, selection and cursor colours, and
 * answers colour lookups for cells by index. The constructor fills entries 0-15 from the ANSI
 * arguments, then computes 16-231 as a 6x6x6 RGB cube and 232-255 as a grey ramp. Lookups treat a
 * negative index as the default colour and mask other indexes to 0-255. setSize changes single
 * entries at runtime, and copy gives the new scheme its own palette, so edits to one scheme do not
 * reach the other.
 */
package com.valmenex.terminal.settings;

import android.graphics.Color;

/**
 * A named terminal palette: background, selection and cursor colours, the 16 ANSI colours given as
 * normal/bright pairs, the foreground and the bold foreground. Indexes 16-255 hold the xterm
 * colour cube and grey ramp; -1 stands for the default colour.
 */
public class ColorScheme implements Cloneable {

    private final String name;
    private int background;
    private int selection;
    private int cursor;
    private int foreground;
    private int boldForeground;
    private int[] palette = new int[256];

    public ColorScheme(String name, int background, int selection, int cursor,
                       int black, int brightBlack, int red, int brightRed,
                       int green, int brightGreen, int yellow, int brightYellow,
                       int blue, int brightBlue, int magenta, int brightMagenta,
                       int cyan, int brightCyan, int white, int brightWhite,
                       int foreground, int boldForeground) {
        this.name = name;
        this.background = background;
        this.selection = selection;
        this.cursor = cursor;
        this.foreground = foreground;
        this.boldForeground = boldForeground;
        // The arguments arrive as normal/bright pairs; this array puts the eight normal colours at
        // 0-7 and their bright forms at 8-15, which the index + 8 in getForegroundColor relies on.
        int[] ansi = {black, red, green, yellow, blue, magenta, cyan, white,
                brightBlack, brightRed, brightGreen, brightYellow, brightBlue, brightMagenta, brightCyan, brightWhite};
        System.arraycopy(ansi, 0, palette, 0, ansi.length);
        for (int i = 16; i < 232; i++) {
            // c runs 0-215 and is split into base-6 digits for red, green and blue; for index 196,
            // c = 180 gives digits 5, 0, 0 and so rgb(255, 0, 0).
            int c = i - 16;
            palette[i] = Color.rgb(cubeLevel(c / 36), cubeLevel(c / 6 % 6), cubeLevel(c % 6));
        }
        for (int i = 232; i < 256; i++) {
            // Steps of 10 from 8: index 232 is grey 8 and index 255 is grey 238.
            int grey = 8 + (i - 232) * 10;
            palette[i] = Color.rgb(grey, grey, grey);
        }
    }

    /**
     * Maps a cube digit 0-5 to a channel value: 0 stays 0, and 1 to 5 give 95, 135, 175, 215 and
     * 255.
     */
    private static int cubeLevel(int step) {
        return step == 0 ? 0 : 55 + step * 40;
    }

    public String getName() {
        return name;
    }

    /** Text colour of a cell; bold text in one of the eight basic colours uses its bright pair. */
    public int getForegroundColor(int index, boolean bold) {
        if (index < 0) {
            return getDefaultForegroundColor(bold);
        }
        // Bold index 1 becomes 9; indexes above 255 wrap through the mask, so 257 reads entry 1.
        return palette[(bold && index < 8) ? index + 8 : index & 0xff];
    }

    public int getBackgroundColor(int index) {
        return index < 0 ? background : palette[index & 0xff];
    }

    public int getDefaultForegroundColor(boolean bold) {
        return bold ? boldForeground : foreground;
    }

    public int getDefaultBackgroundColor() {
        return background;
    }

    public int getCursorColor() {
        return cursor;
    }

    /**
     * Sets one colour as OSC 4, 10, 11 and 12 ask: a palette index, or -2 foreground, -1
     * background, -3 cursor.
     */
    public void setSize(int index, int color) {
        if (index == -1) {
            background = color;
        } else if (index == -2) {
            foreground = color;
        } else if (index == -3) {
            cursor = color;
        } else if (index >= 0 && index < palette.length) {
            palette[index] = color;
        }
    }

    /** The palette colour at the index (used to restore one entry from the built-in scheme). */
    public int scaleSize(int index) {
        // The mask keeps any int in 0-255, so -1 reads entry 255 rather than failing.
        return palette[index & 0xff];
    }

    public ColorScheme copy() throws CloneNotSupportedException {
        // clone copies fields shallowly, so the palette array is replaced with its own copy;
        // without that, setSize on the copy would also change this scheme.
        ColorScheme copy = (ColorScheme) clone();
        copy.palette = palette.clone();
        return copy;
    }
}
