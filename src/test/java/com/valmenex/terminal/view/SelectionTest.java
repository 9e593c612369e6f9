/*
 * Drives TerminalView with synthetic touch events in a Robolectric activity, over a
 * TerminalSession fed text directly through TerminalParser with a RecordingTransport. A long press
 * selects around the touched word. Copy mode then routes drags to the SelectionController's end
 * handle. The view is drawn to a bitmap to look for both handle colours, and copySelectedText
 * returns the row count and clears the selection. A second pass drags the end handle down and to
 * the left of the start.
 */
package com.valmenex.terminal.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.valmenex.terminal.RecordingTransport;
import com.valmenex.terminal.buffer.TerminalParser;
import com.valmenex.terminal.selection.SelectionController;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A long press starts copy mode with a selection around the touch, its end handle drags
 * further, the handles are drawn, and the selected text is copied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest {

    @Test
    public void longPressSelectsAndEndHandleExtendsSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalSession session = new TerminalSession(24, 80, 0, 0, new RecordingTransport());
        session.getDisplay().setColorScheme(ColorSchemes.findByName(ColorSchemes.fallbackName()));
        TerminalView view = new TerminalView(activity);
        activity.setContentView(view);
        TerminalSettings settings = new TerminalSettings();
        view.setTerminalSettings(settings);
        view.setTerminalSession(session);
        // Idling the main looper lets the view lay out and take the session before touches arrive,
        // and the layout size is used for the bitmap later.
        shadowOf(Looper.getMainLooper()).idle();
        // \r\n moves to the start of row 1, so "second line" begins at column 0 of the next row.
        new TerminalParser(session.getDisplay()).feed("hello brave new world\r\nsecond line");

        // Cell width and font height turn columns and rows into pixel coordinates, and the +1 on x
        // keeps each touch inside its cell rather than on an edge.
        int cw = settings.getCharWidth();
        int fh = settings.getFontHeight();
        // Long press on the 'w' of "new" (column 14)
        touch(view, MotionEvent.ACTION_DOWN, 14 * cw + 1, fh / 2f);
        // Advancing the looper past the long-press timeout fires the long press while the finger
        // is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(view, MotionEvent.ACTION_UP, 14 * cw + 1, fh / 2f);
        SelectionController selection = view.getTerminalSelectionManager();
        assertTrue(selection.isSelectionActive());

        // Copy mode hands every touch to the selection; drag the end handle from column 17 to 21
        view.setMode(TerminalView.ViewMode.COPY_MODE);
        // A point just below row 0 near column 17, where the long-press selection's end handle is
        // expected to be touched.
        float handleX = 17 * cw + 22;
        float handleY = fh + 5;
        touch(view, MotionEvent.ACTION_DOWN, handleX, handleY);
        // Moving 4 cells right takes the end from column 17 to column 21.
        touch(view, MotionEvent.ACTION_MOVE, handleX + 4 * cw + 1, handleY);
        touch(view, MotionEvent.ACTION_UP, handleX + 4 * cw + 1, handleY);

        // Both handle images are drawn over the terminal
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Each handle colour is searched for anywhere in the drawn bitmap.
        assertTrue(contains(bitmap, 0xff26a69a));
        assertTrue(contains(bitmap, 0xff00796b));

        StringBuilder copied = new StringBuilder();
        // The copy covers one row, from column 11, the space before "new", to column 20, the final
        // 'd' of "world".
        assertEquals(1, selection.copySelectedText(copied));
        assertEquals(" new world", copied.toString());
        // Copying ends the selection, so the next pass starts a fresh one.
        assertFalse(selection.isSelectionActive());

        // Again, but the end handle goes down a row and left of the start: column 3 of row 1
        touch(view, MotionEvent.ACTION_DOWN, 14 * cw + 1, fh / 2f);
        touch(view, MotionEvent.ACTION_DOWN, handleX, handleY);
        // The end moves 14 cells left and one row down, to column 3 of row 1, so the selection now
        // spans two rows.
        touch(view, MotionEvent.ACTION_MOVE, handleX - 14 * cw, handleY + fh);
        copied.setLength(0);
        assertEquals(2, selection.copySelectedText(copied));
        // The regex drops any spaces row 0 carries before its newline, and row 1 is cut after
        // column 2, giving "sec".
        assertEquals(" new world\nsec", copied.toString().replaceAll(" +\n", "\n"));
    }

    private static void touch(TerminalView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Event time and down time are the same, giving a single-pointer MotionEvent with no meta
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static boolean contains(Bitmap bitmap, int color) {
        // Scans every pixel and stops at the first exact ARGB match.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
