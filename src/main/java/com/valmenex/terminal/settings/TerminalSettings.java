/*
 * Holds a terminal view's display settings: typeface, font size, cursor glyph, colors, scroll and
 * fling sensitivity, and backspace mode. The font metrics (character width, font and line height,
 * ascent, descent, tab width) have no setters. Every call to setTypeface or setFontSize
 * re-measures them with fresh Paint objects, so they stay in step with the current typeface and
 * size. Construction goes through init, which sets the typeface and then the size, so the metrics
 * are measured twice before the object is returned.
 */
package com.valmenex.terminal.settings;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TerminalSettings {
    /**
     * The constructors do not set this mode, so getBackspaceMode returns null until
     * setBackspaceMode is called.
     */
    public enum BackspaceMode {
        Delete,
        CtrlH
    }

    /**
     * Character to be used as a cursor.
     */
    private char cursorChar;

    /**
     * Typeface to be used by terminal view.
     */
    private Typeface typeface;

    /**
     * Font size.
     */
    private int fontSize;

    /**
     * Average width of a character.
     */
    private int charWidth;

    /**
     * Distance range from top to bottom of symbol's bounding box.
     */
    private int fontHeight;

    /**
     * Line height to measure height of characters in row of terminal.
     */
    private int lineHeight;

    /**
     * ASCENT distance in points from {@code Paint} baseline to top of previous line.
     * It is negative value.
     */
    private int ascent;

    /**
     * Distance in points from {@code Paint} baseline to bottom of next line.
     * It is positive value.
     */
    private int descent;

    /**
     * TAB character width
     */
    private int tabWidth;

    /**
     * Scroll sensitivity
     */
    private int scrollSensitivity;

    /**
     * Fling sensitivity
     */
    private int flingSensitivity;

    /**
     * Terminal background color.
     */
    private int backgroundColor;

    /**
     * Terminal foreground color.
     */
    private int foregroundColor;

    /**
     * Cursor color.
     */
    private int cursorColor;

    /**
     * Selection color.
     */
    private int selectionColor;

    private BackspaceMode backspaceMode;

    public TerminalSettings() {
        // Defaults to size 12 with U+2588 FULL BLOCK as the cursor glyph.
        init(12, '\u2588');
    }

    public TerminalSettings(int fontSize, char cursorChar) {
        init(fontSize, cursorChar);
    }

    /**
     * setTypeface runs first and measures with fontSize still 0. setFontSize then measures again
     * with the real size. The colors are opaque ARGB values: black background, white foreground,
     * green cursor and yellow selection.
     */
    private void init(int fontSize, char cursorChar) {
        setTypeface(Typeface.MONOSPACE);
        setFontSize(fontSize);
        setCursorChar(cursorChar);

        setBackgroundColor(0xFF000000);
        setForegroundColor(0xFFFFFFFF);
        setCursorColor(0xFF00FF00);
        setSelectionColor(0xFFFFFF00);
        setScrollSensitivity(100);
        setFlingSensitivity(200);
    }

    /**
     * The average width is the measured width of the whole text divided by its length and
     * truncated to int. For example, if the 64-character ruler measures 460.8 px, the width is 7.
     */
    private int measureCharWidth(Typeface typeface, int fontSize, String text) {
        Paint rulerPaint = new Paint();
        rulerPaint.setColor(getForegroundColor());
        rulerPaint.setStyle(Paint.Style.FILL);
        rulerPaint.setTextAlign(Paint.Align.LEFT);
        rulerPaint.setTypeface(typeface);
        rulerPaint.setTextSize(fontSize);
        rulerPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
        rulerPaint.setAntiAlias(true);
        return (int) (rulerPaint.measureText(text, 0, text.length()) / text.length());
    }

    /**
     * FontMetricsInt.top is negative, so the height is the full span: top -15 and bottom 4 give
     * 19.
     */
    private int measureFontHeight(Typeface typeface, int fontSize) {
        Paint rulerPaint = new Paint();
        rulerPaint.setTextSize(fontSize);
        rulerPaint.setTypeface(typeface);
        return rulerPaint.getFontMetricsInt().bottom - rulerPaint.getFontMetricsInt().top;
    }

    /**
     * Returns the metrics' top rather than its ascent, so the value is the negative offset of the
     * tallest glyph.
     */
    private int measureAscent(Typeface typeface, int fontSize) {
        Paint rulerPaint = new Paint();
        rulerPaint.setTextSize(fontSize);
        rulerPaint.setTypeface(typeface);
        return rulerPaint.getFontMetricsInt().top;
    }

    private int measureDescent(Typeface typeface, int fontSize) {
        Paint rulerPaint = new Paint();
        rulerPaint.setTextSize(fontSize);
        rulerPaint.setTypeface(typeface);
        return rulerPaint.getFontMetricsInt().bottom;
    }

    private void updateMetrics() {
        final String ruler = "The_string_of_text_of_big_length_enough_to_properly_measure_size";
        this.charWidth = measureCharWidth(typeface, fontSize, ruler);
        this.fontHeight = measureFontHeight(typeface, fontSize);
        // Uses the same measurement as fontHeight, so the two fields always hold equal values.
        this.lineHeight = measureFontHeight(typeface, fontSize);

        // Tab width is the advance of a single tab character at the current size.
        this.tabWidth = measureCharWidth(typeface, fontSize, String.valueOf('\t'));
        this.ascent = measureAscent(typeface, fontSize);
        this.descent = measureDescent(typeface, fontSize);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        updateMetrics();
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        updateMetrics();
    }

    public char getCursorChar() {
        return cursorChar;
    }

    public void setCursorChar(char cursorChar) {
        this.cursorChar = cursorChar;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    @Override
    public String toString() {
        // Reports only the typeface and font size, with CRLF line endings.
        return String.format("" +
                "Terminal Settings\r\n" +
                "Font name: %s\r\n" +
                "Font size: %d\r\n",
                typeface,
                fontSize);
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public void setScrollSensitivity(int scrollSensitivity) {
        this.scrollSensitivity = scrollSensitivity;
    }

    public void setFlingSensitivity(int flingSensitivity) {
        this.flingSensitivity = flingSensitivity;
    }

    public void setBackspaceMode(BackspaceMode backspaceMode) {
        this.backspaceMode = backspaceMode;
    }

    public BackspaceMode getBackspaceMode() {
        return backspaceMode;
    }
}
