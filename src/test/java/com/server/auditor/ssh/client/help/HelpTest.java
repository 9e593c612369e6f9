/*
 * Drives three help features through Robolectric. KeyboardActivity turns dispatched key events
 * into readable text, collects test cases and mails them. The drawer of MainScreen reaches the
 * support list, whose rows either start a browser intent or show a dialog. Repeated
 * MainScreen.start calls on a fresh process count launches for the rating prompt. Each test first
 * resets singletons or process state, because the registry and its preferences outlive a single
 * activity and would otherwise carry key cases or launch counts into the next test.
 */
package com.server.auditor.ssh.client.help;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.navigation.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keyboard issue screen logs the keys pressed and mails the report with its test cases; the support screen
 * opens the UserVoice forum (stand-in: the site's pages) and the changelog; the rating prompt shows on the third
 * counted launch, and not again once declined.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void keyboardReportIsMailedWithItsTestCases() throws Exception {
        // Reset before the activity is built, so no registry or preference state from an earlier
        // test shows up in the key log or the report.
        UiSupport.resetSingletons();
        KeyboardActivity activity = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        EditText pressed = (EditText) activity.findViewById(R.id.editTextPressedKeys);
        // The pressed-keys field must hold focus for the dispatched events to reach it; the
        // activity writes the decoded combination into that field.
        pressed.requestFocus();
        // Both the down and the up event carry META_SHIFT_ON. The expected text "Shift + A" shows
        // the modifier written before the key name, joined by " + ".
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        assertEquals("Shift + A", pressed.getText().toString());
        ((EditText) activity.findViewById(R.id.editTextApplication)).setText("vim");
        ((EditText) activity.findViewById(R.id.editTextCombination)).setText("Shift+A");
        // The add button appends a line made of the combination, " -> ", the visualized keys, " in
        // app " and the application. Each case starts with a newline, which is why the expected
        // text begins with "\n".
        activity.findViewById(R.id.imageButtonAdd).performClick();
        assertEquals("\nShift+A -> Shift + A in app vim",
                ((TextView) activity.findViewById(R.id.textViewCombo)).getText().toString());

        // clickMenuItem returns true only when the send item exists and was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.send));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report must hold the visualized keystroke and the added case, with application,
        // typed combination and visualization each on its own line. The report itself is the
        // assertion message, so a failure prints it in full.
        assertTrue(report, report.contains("Visualization - Shift + A") && report.contains("TestCase Added !!! *\\\nvim\nShift+A\nShift + A"));
        // Sending the report also finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportScreenOpensForumAndChangelog() {
        MainScreen screen = MainScreen.start();
        screen.openFromDrawer(R.string.support_and_feedback);
        ListView items = (ListView) screen.content().getView().findViewById(R.id.listViewSupportItems);
        // A tap on the footer row, beside its share buttons, is no item and opens nothing
        View footer = items.getChildAt(items.getCount() - 1 - items.getFirstVisiblePosition());
        // The footer is the adapter's last row, and getChildAt counts only laid-out children, so
        // the first visible position is subtracted to get the footer's child index.
        long now = SystemClock.uptimeMillis();
        // A real down and up touch pair, one pixel inside the footer's corner, goes through the
        // list's own touch handling. This shows what an actual tap there does, which
        // performItemClick would bypass.
        items.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, footer.getLeft() + 1, footer.getTop() + 1, 0));
        items.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, footer.getLeft() + 1, footer.getTop() + 1, 0));
        // Lets any posted click handler run before the check that no activity was started.
        Screens.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // performItemClick calls the item listener directly with position and id. Rows 2 and 3 are
        // the forum and the changelog.
        items.performItemClick(null, 2, 2);
        assertEquals("https://sshapp.uservoice.example/forums/243650",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        items.performItemClick(null, 3, 3);
        // The changelog row starts no activity; it shows a dialog titled with the changelog
        // string.
        assertEquals(screen.activity.getString(R.string.changelog),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void ratingPromptShowsOnTheThirdCountedLaunchUntilDeclined() {
        // Starts from a clean process state, so the launch count begins at zero.
        MainScreen.freshProcess();
        // Seeds "A/B_rate_vs_like" with 2 before the first launch. commit writes synchronously, so
        // the first start already reads it.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putInt("A/B_rate_vs_like", 2).commit();
        // The first launch shows the branding dialog instead and is not counted
        MainScreen.start();
        // Later dialogs are compared with this one by identity, not by content.
        Dialog branding = ShadowDialog.getLatestDialog();
        MainScreen.start();
        MainScreen.start();
        // After two more launches the latest dialog is still the branding one, so neither launch
        // showed anything.
        assertSame(branding, ShadowDialog.getLatestDialog());
        // Launch four is the third counted launch, since launch one is not counted, so this start
        // shows the prompt.
        MainScreen.start();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotSame(branding, prompt);
        prompt.findViewById(R.id.btnCancel).performClick();
        // Three further launches, as many as it took to reach the prompt, still show no new dialog
        // once the prompt was cancelled.
        for (int launch = 0; launch < 3; launch++) {
            MainScreen.start();
        }
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }
}
