/*
 * Checks the keys bar under the terminal by opening a local shell, starting `cat -v` and pressing
 * bar keys, popup keys and modifiers, then waiting for the visible text where escape shows as ^[
 * and control bytes as ^letter. A fresh TerminalScreen is made before each test and closed after
 * it, so no shell session outlives its test. The keyboard cover popup is also built on its own on
 * a bare activity, to check that resizing it while shown reaches its window.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyGroupAdapter;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup.KeyboardCoverPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/**
 * The keys bar under the terminal, its popups and the Ctrl and Alt modifiers, against `cat -v`, which shows
 * each byte it reads (the terminal echoes them the same way).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdditionalKeyboardTest {

    /**
     * One terminal screen per test, created in start and closed in closeSessions.
     */
    private TerminalScreen screen;

    @Before
    public void start() {
        screen = new TerminalScreen();
    }

    @After
    public void closeSessions() {
        screen.close();
    }

    private KeyTextView barKey(String name) {
        // The search is limited to the additional_keyboard view, so the returned view is the bar's
        // key with that label and its modifier state can be read.
        return (KeyTextView) TerminalScreen.find(screen.activity().findViewById(R.id.additional_keyboard), name);
    }

    @Test
    public void barAndPopupKeysReachTheShell() throws Exception {
        screen.openShell("shell");
        screen.tap();
        screen.type("cat -v");
        screen.press("Esc");
        // "Arrows", "F1-F12" and "More" open popups; the next press or lookup picks a key from the
        // popup just shown.
        screen.press("Arrows");
        screen.press("Home");
        screen.press("F1-F12");
        screen.press("F5");
        screen.press("More");
        // The Ctrl+A key lives in the popup's window, not the activity, so it is looked up in the
        // latest window.
        TerminalScreen.find(TerminalScreen.lastWindow(), "Ctrl+A").performClick();
        // The keyboard cover shows the bar's key groups over the soft keyboard
        screen.press("Keyboard");
        // The cover must be its own window rather than the activity's decor view.
        assertNotSame(screen.activity().getWindow().getDecorView(), TerminalScreen.lastWindow());
        screen.press("~");
        screen.type("");
        // The awaited text traces the presses: Esc gives ^[, Home gives ^[[H, F5 gives ^[[15~,
        // Ctrl+A gives ^A, and the cover's ~ gives ~.
        screen.await("\n^[^[[H^[[15~^A~\n");
    }

    @Test
    public void keyboardCoverFollowsTheKeyboardHeightWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        KeyboardCoverPopup cover = new KeyboardCoverPopup(anchor, activity,
                new KeyGroupAdapter(activity, new ArrayList<>(), 100, 0, null, null, null), 100);
        cover.showAtBottom();
        // Resizing after showAtBottom must update the shown window's root layout params, here to a
        // height of 300.
        cover.setSize(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        assertEquals(300, cover.getContentView().getRootView().getLayoutParams().height);
        cover.dismiss();
    }

    @Test
    public void ctrlAndAltHoldForOneKeyOrStayLocked() throws Exception {
        screen.openShell("shell");
        screen.tap();
        screen.type("cat -v");
        screen.press("Ctrl");
        assertEquals(KeyTextView.KeyState.Pressed, barKey("Ctrl").getState());
        screen.keys("a");
        // A single Ctrl touch lasts for one key: after "a" the key is back to Default, so "b" goes
        // out plain.
        assertEquals(KeyTextView.KeyState.Default, barKey("Ctrl").getState());
        screen.keys("b");
        screen.press("Alt");
        screen.keys("x");
        assertEquals(KeyTextView.KeyState.Default, barKey("Alt").getState());

        // A second touch locks Ctrl until a third releases it
        screen.press("Ctrl");
        // A second touch while Ctrl is Pressed moves it to Locked, where it stays across several
        // keys.
        screen.press("Ctrl");
        assertEquals(KeyTextView.KeyState.Locked, barKey("Ctrl").getState());
        screen.keys("e");
        screen.keys("f");
        assertEquals(KeyTextView.KeyState.Locked, barKey("Ctrl").getState());
        screen.press("Ctrl");
        assertEquals(KeyTextView.KeyState.Default, barKey("Ctrl").getState());
        screen.type("h");
        // Trace: Ctrl then a gives ^A, b plain, Alt then x gives ^[x, locked Ctrl turns e and f
        // into ^E and ^F, and h after release is plain; the line appears twice, once as the
        // terminal's echo and once as cat's output.
        screen.await("\n^Ab^[x^E^Fh\n^Ab^[x^E^Fh\n");
    }
}
