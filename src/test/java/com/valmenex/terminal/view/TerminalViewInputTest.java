package com.valmenex.terminal.view;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.RecordingTransport;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.buffer.TerminalParser;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.transport.base.types.TerminalType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keys, IME text and swipes on a TerminalView become the bytes its session sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalViewInputTest {

    private RecordingTransport transport;
    private TerminalSession session;
    private TerminalView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        transport = new RecordingTransport();
        transport.setEmulation(TerminalType.XTERM);
        session = new TerminalSession(24, 80, 0, 0, transport);
        session.getDisplay().setColorScheme(ColorSchemes.findByName(ColorSchemes.fallbackName()));
        view = new TerminalView(activity);
        activity.setContentView(view);
        view.setTerminalSession(session);
        view.requestFocus();
        ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        transport.takeWritten();
    }

    private String press(int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState));
        return transport.takeWritten();
    }

    @Test
    public void keysBecomeTerminalSequences() {
        assertEquals("a", press(KeyEvent.KEYCODE_A, 0));
        assertEquals("\u0003", press(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        assertEquals("\033x", press(KeyEvent.KEYCODE_X, KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        assertEquals("\r", press(KeyEvent.KEYCODE_ENTER, 0));
        assertEquals("\033", press(KeyEvent.KEYCODE_ESCAPE, 0));
        assertEquals("\b", press(KeyEvent.KEYCODE_DEL, 0));
        assertEquals("\033[A", press(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals("\033OP", press(KeyEvent.KEYCODE_F1, 0));
        assertEquals("\033[15~", press(KeyEvent.KEYCODE_F5, 0));
        assertEquals("\033[5~", press(KeyEvent.KEYCODE_PAGE_UP, 0));

        // The application switches to application cursor keys (DECCKM) and Delete backspace
        new TerminalParser(session.getDisplay()).feed("\033[?1h");
        assertEquals("\033OA", press(KeyEvent.KEYCODE_DPAD_UP, 0));
        assertEquals("\033OH", press(KeyEvent.KEYCODE_MOVE_HOME, 0));
        TerminalSettings settings = new TerminalSettings();
        settings.setBackspaceMode(TerminalSettings.BackspaceMode.Delete);
        view.setTerminalSettings(settings);
        assertEquals("\177", press(KeyEvent.KEYCODE_DEL, 0));

        // A VT100 session sends the VT100 forms of F5 to F10
        transport.setEmulation(TerminalType.VT100);
        assertEquals("\033Ol", press(KeyEvent.KEYCODE_F8, 0));
    }

    @Test
    public void imeTextIsSentAsUtf8() {
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());
        connection.commitText("ls -l \u00e9t\u00e9", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ls -l \u00e9t\u00e9", transport.takeWritten());
        connection.deleteSurroundingText(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\b", transport.takeWritten());
    }

    @Test
    public void swipesBecomeArrowKeys() {
        assertEquals("\033[C", swipe(100, 100, 200, 110));
        assertEquals("\033[B", swipe(100, 100, 110, 200));
        assertEquals("\033[D", swipe(200, 100, 100, 100));
        // A swipe the system cancels stops like a lifted one: no arrow repeats afterwards
        assertEquals("\033[C", swipe(100, 100, 200, 110, MotionEvent.ACTION_CANCEL));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", transport.takeWritten());
    }

    private String swipe(float fromX, float fromY, float toX, float toY) {
        return swipe(fromX, fromY, toX, toY, MotionEvent.ACTION_UP);
    }

    private String swipe(float fromX, float fromY, float toX, float toY, int endAction) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, endAction, toX, toY, 0));
        return transport.takeWritten();
    }

    @Test
    public void hostOutputSplitInsideAUtf8CharacterShowsWhole() {
        transport.output(new byte[]{'a', (byte) 0xC3});
        transport.output(new byte[]{(byte) 0xA9, 'b'});
        String screen = TestSupport.waitForScreen(session.getDisplay(), "b", 5000);
        assertEquals("a\u00e9b", screen.split("\n")[0]);
    }

    @Test
    public void tapOnALinkReportsOnlyTheLinkUnderTheFinger() {
        final List<Object> tapped = new ArrayList<>();
        view.setOnTerminalStatusChangedListener((SelectionListener) Proxy.newProxyInstance(
                SelectionListener.class.getClassLoader(), new Class<?>[]{SelectionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("onTap") || method.getName().equals("onLinksTapped")) {
                        tapped.add(args.length > 1 ? args[1] : "no link");
                    }
                    return null;
                }));
        new TerminalParser(session.getDisplay()).feed("see http://a.example/x\r\nplain text here");
        TerminalSettings settings = new TerminalSettings();
        view.setTerminalSettings(settings);
        // Column 6 of row 1 ("text") lies under the link's columns on row 0
        tap(6 * settings.getCharWidth() + 1, settings.getFontHeight() * 1.5f);
        tap(6 * settings.getCharWidth() + 1, settings.getFontHeight() * 0.5f);
        assertEquals(Arrays.asList("no link", Collections.singletonList("http://a.example/x")), tapped);
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }
}
