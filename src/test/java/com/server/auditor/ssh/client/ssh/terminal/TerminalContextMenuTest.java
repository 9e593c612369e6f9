/*
 * Covers copy, paste and web search from the terminal's context menu, opened by long presses that
 * are simulated at cell positions. Before each test the local shell has run "echo hello-world", so
 * row 0 holds the command and row 1 its output. longPress turns a column and row into pixels using
 * the view's font metrics, then advances the main looper past the long-press timeout. Menu items
 * are found by title in the newest window and are null once the menu has closed.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.view.TerminalView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Copy and paste through the terminal's context menu (TerminalContextMenu shown by MenuPresenter, its actions
 * in TerminalSelectionActions), opened by a long press on text or on an empty line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalContextMenuTest {

    private TerminalScreen screen;
    /**
     * The system clipboard: read after Copy and written before Paste.
     */
    private ClipboardManager clipboard;

    @Before
    public void start() throws Exception {
        screen = new TerminalScreen();
        clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        screen.openShell("shell");
        screen.tap();
        screen.type("echo hello-world");
        // Waiting for the output line fixes the rows the tests press on.
        screen.await("\nhello-world\n");
    }

    @After
    public void closeSessions() {
        screen.close();
    }

    /** A long press on the cell at this column and row. */
    private void longPress(int column, int row) throws Exception {
        TerminalView view = screen.view();
        // The metrics live in TerminalView's private terminalSettings field, read by reflection;
        // renaming that field breaks every test here.
        Field field = TerminalView.class.getDeclaredField("terminalSettings");
        field.setAccessible(true);
        TerminalSettings metrics = (TerminalSettings) field.get(view);
        // Aims inside the cell: with a char width of 8 and a font height of 20, column 10 row 0
        // gives x 81 and y 10.
        float x = column * metrics.getCharWidth() + 1;
        float y = row * metrics.getFontHeight() + metrics.getFontHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the looper clock 100 ms past the long-press timeout, so the long press fires
        // before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs what ACTION_UP posted, such as showing the menu, before items are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View menuItem(int title) {
        return TerminalScreen.find(TerminalScreen.lastWindow(), screen.activity().getString(title));
    }

    @Test
    public void selectAllCopiesTheScreenAndPasteTypesTheClipboard() throws Exception {
        // On text the copy items show, not paste
        longPress(10, 0);
        assertNotNull(menuItem(R.string.terminal_menu_copy));
        assertNotNull(menuItem(R.string.terminal_menu_google));
        assertNull(menuItem(R.string.terminal_menu_paste));
        // Select all widens the selection, then Copy puts it on the clipboard.
        menuItem(R.string.terminal_menu_select_all).performClick();
        menuItem(R.string.terminal_menu_copy).performClick();
        // All rows down to the last one with text past its first column
        String copied = clipboard.getText().toString().replaceAll(" +\n", "\n").trim();
        assertTrue(copied, copied.matches("[#$] echo hello-world\nhello-world"));
        // The menu closes after Copy.
        assertNull(menuItem(R.string.terminal_menu_copy));

        // Text copied elsewhere; a long press on an empty line offers only paste
        clipboard.setText("echo pasted-$((2*3))\n");
        // Row 10 lies below all output, so the press hits an empty line.
        longPress(5, 10);
        assertNull(menuItem(R.string.terminal_menu_copy));
        menuItem(R.string.terminal_menu_paste).performClick();
        // The pasted text ends with "\n", so the shell runs it and prints pasted-6.
        screen.await("\npasted-6\n");
        assertNull(menuItem(R.string.terminal_menu_paste));
    }

    @Test
    public void webSearchOpensTheBrowserOnTheSelectedText() throws Exception {
        // Column 5 of row 1 falls inside the output "hello-world".
        longPress(5, 1);
        menuItem(R.string.terminal_menu_google).performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri uri = browser.getData();
        assertEquals("www.google.com", uri.getHost());
        String query = uri.getQueryParameter("q");
        assertFalse(query.trim().isEmpty());
        // The query must be non-empty and part of "hello-world"; any selected stretch of it
        // passes.
        assertTrue(query, "hello-world".contains(query.trim()));
        assertNull(menuItem(R.string.terminal_menu_google));
    }
}
