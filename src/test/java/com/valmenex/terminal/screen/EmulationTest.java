/*
 * Drives a TerminalParser over a six-row, twenty-column xterm display and checks the resulting
 * rows, cell attributes and rendered pixels. Each test feeds escape sequences through the parser
 * and reads rows back with line(), which splits screenText on newlines. Some tests also call the
 * display directly to scroll, resize, recolour or render. setUp builds a fresh display and parser
 * before each test, so no state carries from one test to the next.
 */
package com.valmenex.terminal.screen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.valmenex.terminal.buffer.TerminalParser;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static com.valmenex.terminal.TestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Bytes fed to the parser land on the TerminalDisplay, which renders them in a scheme.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmulationTest {

    private TerminalDisplay display;
    private TerminalParser parser;

    @Before
    public void setUp() {
        // Rows come first: the wrap test fills exactly 20 columns per row, and the other tests use
        // rows 0 to 5.
        display = ScreenFactory.createScreen("xterm", 6, 20);
        parser = new TerminalParser(display);
    }

    private String line(int row) {
        // The -1 limit keeps trailing empty strings, so blank rows at the bottom still have an
        // index instead of throwing.
        return screenText(display).split("\n", -1)[row];
    }

    @Test
    public void textAndCursorMoves() {
        parser.feed("hello\r\nworld");
        assertEquals("hello", line(0));
        assertEquals("world", line(1));
        // CUP is 1-based; CUF, CUD and CUB move relative to it
        parser.feed("\033[4;10HX\033[2;2H\033[3C\033[1BY\033[2DZ");
        // Row 4, column 10 is index 3, 9, so nine spaces precede X.
        assertEquals("         X", line(3));
        // From (2,2) the cursor goes right 3 to column index 4 and down 1 to row index 2, then
        // writes Y and sits at column 5. Moving back 2 puts Z at column 3.
        assertEquals("   ZY", line(2));
        // Text past the last column wraps to the next row
        parser.feed("\033[6;1H12345678901234567890AB");
        // The cursor is on the last row, so the wrap scrolls the screen up one line. The full line
        // ends in row 4, with AB below it.
        assertEquals("12345678901234567890", line(4));
        assertEquals("AB", line(5));
    }

    @Test
    public void eraseInsertAndDelete() {
        // With the cursor at column index 2, the two inserted blanks push "cdef" right by two
        // cells.
        parser.feed("abcdef\033[1;3H\033[2@");
        assertEquals("ab  cdef", line(0));
        parser.feed("\033[P");
        assertEquals("ab cdef", line(0));
        // EL with no argument clears from the cursor to the end of the row, leaving only the two
        // cells before it.
        parser.feed("\033[K");
        assertEquals("ab", line(0));
        // IL inserts a blank line at the cursor, DL takes it out again
        parser.feed("\r\n1\r\n2\033[2;1H\033[L");
        // IL at row index 1 shifts "1" and "2" down one row each.
        assertEquals("", line(1));
        assertEquals("1", line(2));
        assertEquals("2", line(3));
        parser.feed("\033[M");
        assertEquals("1", line(1));
        assertEquals("2", line(2));
        parser.feed("\033[2J");
        assertEquals("", screenText(display).trim());
        // REP repeats the last character at the cursor, which moves past the copies
        parser.feed("\033[2;3Hab\033[3bc");
        // Row 2, column 3 places ab at indexes 2 and 3. REP adds three more b at 4 to 6, and c
        // lands at 7.
        assertEquals("  abbbbc", line(1));
    }

    @Test
    public void deleteCharsWhileScrolledBackEditsTheCursorRow() {
        // Eight lines on six rows scroll two away. This leaves "3" to "7" on rows 0 to 4 and "abc"
        // on row 5, where the cursor is.
        parser.feed("1\r\n2\r\n3\r\n4\r\n5\r\n6\r\n7\r\nabc");
        // The view is scrolled back one line when DCH arrives
        display.moveCursorLeft(-1);
        parser.feed("\r\033[P");
        display.scrollToBottom();
        // The cursor row lost its a and the row above it is untouched. So DCH followed the cursor,
        // not the row shown at that position while scrolled back.
        assertEquals("7", line(4));
        assertEquals("bc", line(5));
    }

    @Test
    public void scrollRegionScrollsOnlyItsRows() {
        parser.feed("1\r\n2\r\n3\r\n4\r\n5");
        // The margins cover rows 2 to 4 (indexes 1 to 3). The line feed at the bottom margin
        // scrolls only those rows, dropping "2" and leaving row 3 blank, while rows 0 and 4 stay.
        parser.feed("\033[2;4r\033[4;1H\n");
        assertEquals("1", line(0));
        assertEquals("3", line(1));
        assertEquals("4", line(2));
        assertEquals("", line(3));
        assertEquals("5", line(4));
        // ED 0 erases from the cursor to the bottom margin, and no further
        parser.feed("\033[2;1H\033[J");
        assertEquals("", line(1));
        assertEquals("5", line(4));
    }

    @Test
    public void sgrCodesOutsideTheListKeepTheOtherAttributes() {
        // bold red, then italic (not drawn), then inverse and inverse off (27)
        parser.feed("\033[1;31mA\033[3mB\033[7mC\033[27mD");
        long[] row = display.getCells()[0];
        // The mask clears the low 16 bits, so only the higher bits of each cell are compared. A
        // and B match because italic changes none of those bits.
        assertEquals(row[0] & ~0xffffL, row[1] & ~0xffffL);
        // The inverse on C changes those bits, and 27 before D turns them back to A's.
        assertTrue((row[0] & ~0xffffL) != (row[2] & ~0xffffL));
        assertEquals(row[0] & ~0xffffL, row[3] & ~0xffffL);
    }

    @Test
    public void narrowingKeepsTheTextCutFromTheLastLine() {
        parser.feed("\033[6;1Habcdefghijklmnop");
        // The arguments are rows then columns, as in createScreen. Sixteen letters at 10 columns
        // spill onto a second line, pushing the first ten up to row 4.
        display.resize(6, 10);
        assertEquals("abcdefghij", line(4));
        assertEquals("klmnop", line(5));
    }

    @Test
    public void decLineDrawingAndOscSequences() {
        // ESC ( 0 selects DEC line drawing for G0, which maps l, q and k to corner and line
        // glyphs. ESC ( B restores ASCII, so the last q prints as itself.
        parser.feed("\033(0lqk\033(Bq");
        assertEquals("\u250c\u2500\u2510q", line(0));
        // An OSC title is consumed, not printed; OSC 11 sets the scheme's background
        display.setColorScheme(ColorSchemes.findByName("Grass"));
        parser.feed("\r\n\033]0;my title\007ok\033]11;rgb:00/00/ff\007");
        assertEquals("ok", line(1));
        // rgb:00/00/ff has full blue and no red or green, which matches Color.BLUE.
        assertEquals(Color.BLUE, display.saveState().getDefaultBackgroundColor());
    }

    @Test
    public void rendersColoursFullSizeAndSmallPreview() {
        ColorScheme scheme = ColorSchemes.findByName("Solarized Dark");
        display.setColorScheme(scheme);
        TerminalSettings settings = new TerminalSettings(30, '\u2588');
        display.setCallback(settings);
        // red background, then bold red text, then inverse
        parser.feed("\033[41m  \033[0m \033[1;31mMM\033[0m \033[7m  \033[0m");

        // The bitmap covers exactly the 20 by 6 cell grid, so cell c starts at c times the char
        // width.
        int width = settings.getCharWidth() * 20;
        int height = settings.getFontHeight() * 6;
        display.renderFullSize(width, height, true);
        Bitmap full = display.renderRegion(new Rect(0, 0, width, height), true);
        assertNotNull(full);
        int w = settings.getCharWidth();
        int y = settings.getFontHeight() / 2;
        // Samples are taken mid-height in row 0 at each cell's centre. Column 0 carries the red
        // background; column 2 has the default one after the reset.
        assertEquals(scheme.getBackgroundColor(1), full.getPixel(w / 2, y));
        assertEquals(scheme.getDefaultBackgroundColor(), full.getPixel(2 * w + w / 2, y));
        // The bold red pixels are searched across columns 3 and 4, the two M cells, rather than at
        // one point, since a glyph need not cover a cell's centre.
        assertTrue(countPixels(full, 3 * w, 5 * w, scheme.getForegroundColor(1, true)) > 0);
        // Column 6 is inverse, so its space is filled with the default foreground.
        assertEquals(scheme.getDefaultForegroundColor(false), full.getPixel(6 * w + w / 2, y));

        Bitmap preview = display.renderSmallPreview(true);
        assertNotNull(preview);
        // The preview is a third of the full width, rounded; a 600-pixel width gives 200.
        assertEquals(Math.round(width / 3f), preview.getWidth());
        assertTrue(countPixels(preview, 0, preview.getWidth(), scheme.getBackgroundColor(1)) > 0);
    }

    /**
     * Counts pixels equal to color in columns fromX (inclusive) to toX (exclusive), over the
     * bitmap's full height.
     */
    private static int countPixels(Bitmap bitmap, int fromX, int toX, int color) {
        int count = 0;
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }
}
