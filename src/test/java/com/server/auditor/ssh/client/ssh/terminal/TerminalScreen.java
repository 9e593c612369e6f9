/*
 * Drives the terminal activity in Robolectric the way the app reaches it: a test saves a host,
 * SshConnector starts a session, and awaitTerminalIntent runs the main looper until the app asks
 * for TerminalActivity with that session id, answering connection prompts along the way. show
 * builds the activity from that intent once and hands later intents to the same controller, so
 * view, tap, keys, press and rotate all act on the one activity held there. Each input helper
 * idles the main looper afterwards, so the app's reaction is in place for the next assertion.
 * close must run after every test to destroy the activity and end every session.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTag;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal screen as the app opens it: the main screen binds the session service, SshConnector starts a
 * session (to the machine's shell or the ssh test server) and asks for TerminalActivity with "parameter_history";
 * the test starts the activity from that very intent, taps and types into the view that shows, touches keys.
 */
final class TerminalScreen {

    /**
     * Started in the constructor so the main screen exists before any host is connected; open uses
     * its activity as the context for the connection.
     */
    final MainScreen main;
    /**
     * Null until the first show; later shows reuse it, so every session of a test appears in the
     * same controller.
     */
    ActivityController<TerminalActivity> controller;
    /**
     * The connection dialog is kept across requests while it is open, so later prompts reach it as
     * new intents, as they would reach a running activity.
     */
    private ActivityController<SshUserInfoActivity> prompt;

    TerminalScreen() {
        main = MainScreen.start();
    }

    TerminalActivity activity() {
        return controller.get();
    }

    /**
     * Runs the app until it asks for the terminal screen of this session; returns that intent. The connection
     * dialog (SshUserInfoActivity) gets its requests as Android hands them; a new host key is accepted.
     */
    Intent awaitTerminalIntent(int sessionId) {
        // The deadline is 30 s of wall time, not of the looper clock; each pass runs the looper
        // for 40 ms, so a slow connection gets many passes.
        long end = System.currentTimeMillis() + 30000;
        StringBuilder prompts = new StringBuilder();
        while (System.currentTimeMillis() < end) {
            TestSupport.runMainLooper(40);
            // Each started intent is taken once; an intent that is neither the dialog nor the
            // wanted terminal is dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An empty name when nothing was started keeps the comparisons below free of null
            // checks.
            String started = next == null ? "" : next.getComponent().getClassName();
            if (started.equals(SshUserInfoActivity.class.getName())) {
                // The actions are collected only to explain a timeout in the failure message.
                prompts.append(' ').append(next.getAction());
                // A finishing dialog should not take new intents, so a fresh one is built from
                // this intent.
                if (prompt == null || prompt.get().isFinishing()) {
                    prompt = Robolectric.buildActivity(SshUserInfoActivity.class, next).setup();
                } else {
                    prompt.newIntent(next);
                }
                // Prompts wait two seconds while the log shows
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
                // Only the yes/no request, such as the one for a new host key, is answered here;
                // other requests are left to the dialog.
                if ("action_prompt_yes_no".equals(next.getAction())) {
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                }
            } else if (started.equals(TerminalActivity.class.getName())
                    && next.getLongExtra("parameter_history", 0) == sessionId) {
                return next;
            }
        }
        fail("terminal screen not asked for session " + sessionId + "; connection dialog:" + prompts);
        // fail throws, so this return is never reached; Java still requires it.
        return null;
    }

    /** Opens the screen (or hands the open one the intent) once the app asks for it. */
    void show(int id) {
        // Waits, through the looper, for the app's own request, so the activity runs with exactly
        // the extras the app put in.
        Intent intent = awaitTerminalIntent(id);
        if (controller == null) {
            // The screen in front has the window focus, as Android gives it (keys from the keyboard need it)
            controller = Robolectric.buildActivity(TerminalActivity.class, intent).setup().windowFocusChanged(true);
        } else {
            // A later session reaches the running activity through onNewIntent, as with a screen
            // already in front.
            controller.newIntent(intent);
        }
        // Lets the activity finish the work its new intent posted before the caller reads the
        // pager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the host, connects it as a tap on it does and opens its terminal; returns the session id. */
    int open(Host host) {
        // Saving through HostManager gives a real database id; the host is read back as its
        // application model so connectSilently gets what a tap in the host list would pass.
        long hostId = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(host);
        // The returned session id is what awaitTerminalIntent matches against the intent's
        // parameter_history extra.
        int id = SshConnector.connectSilently(main.activity,
                AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(hostId));
        show(id);
        return id;
    }

    /** A session to the machine's shell, from a saved host of this title. */
    int openShell(String title) {
        // localhost with LocalProperties makes a session on this machine running /bin/sh, with no
        // server needed.
        return open(new Host("localhost", title, new LocalProperties("/bin/sh")));
    }

    /** A session to the ssh test server. */
    int openSsh() {
        // Host, port, user and password come from test properties, so this needs the ssh test
        // server those properties name.
        return open(new Host(TestSupport.prop("ssh.host"), "sshd", new SshProperties(TestSupport.intProp("ssh.port"),
                null, null, null, new Identity(TestSupport.prop("ssh.user"), TestSupport.prop("ssh.password"), null, false))));
    }

    static TerminalSession session(int id) {
        // Looks the session up in the SessionManager singleton, apart from what the screen shows.
        return SessionManager.getInstance().getSession(id);
    }

    /** The terminal view of the page that shows. */
    TerminalView view() {
        // Only the pager's current page counts; fragments of other pages are not returned.
        ViewPager pager = (ViewPager) activity().findViewById(R.id.terminal_pager);
        // getCachedFragment must already hold the current page's fragment, which show arranges by
        // idling the looper.
        return ((TerminalPagerAdapter) pager.getAdapter()).getCachedFragment(pager.getCurrentItem()).getTerminalView();
    }

    /** A tap on the terminal, as a user gives one to bring up the keyboard. */
    void tap() {
        TerminalView view = view();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make one tap, with no movement that could read
        // as a scroll.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // Waiting past the double-tap timeout lets a gesture detector report a single tap instead
        // of still waiting for a second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Types with the soft keyboard into the view that shows. */
    void keys(String text) {
        // onCreateInputConnection gives the view's soft-keyboard path, the same one an input
        // method commits through; position 1 puts the cursor after the text.
        view().onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the line, then Enter. */
    void type(String line) {
        keys(line);
        // Enter goes through the same input connection as the text, so it arrives after the text;
        // only the down event is sent.
        view().onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view in the tree that shows this text or is the key of this name (keys drawn as icons). */
    static View find(View root, String label) {
        // The && pairs bind tighter than ||, so a view matches either by the text it shows or, for
        // keys drawn as icons, by the text of its KeyTag.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())
                || root.getTag() instanceof KeyTag && label.equals(((KeyTag) root.getTag()).text)) {
            return root;
        }
        // The ViewGroup check in the loop condition ends the loop at once for leaf views; the
        // search is depth-first and returns the first match in child order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Touches the key of the keys bar, or of the popup shown last, with this name. */
    void press(String name) {
        // The last window is searched first, so a popup shown over the bar wins over a bar key of
        // the same name.
        View key = find(lastWindow(), name);
        if (key == null) {
            key = find(activity().findViewById(R.id.additional_keyboard), name);
        }
        if (key == null) {
            // fail throws, so key is never null below.
            fail("no key " + name);
        }
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the key itself, so 1,1 falls inside any key view.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root view of the window shown last (a popup). */
    static View lastWindow() {
        // Idling first lets a popup that was just asked for attach its window before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // WindowManagerGlobal holds the root of every attached window; its list is read
            // through reflection since it is not public API.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<?> roots = (List<?>) views.get(global.getMethod("getInstance").invoke(null));
            // The last entry is the root added most recently; an empty list throws
            // IndexOutOfBoundsException.
            return (View) roots.get(roots.size() - 1);
        } catch (ReflectiveOperationException e) {
            // A missing field or method becomes a test failure rather than a checked exception
            // every caller must declare.
            throw new AssertionError(e);
        }
    }

    /** Turns the device: Android recreates the screen, which shows and takes the focus again. */
    void rotate() {
        // The qualifiers change first, so the recreated activity sees the landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity inside the same controller, so activity()
        // returns the new instance afterwards.
        controller.configurationChange();
        // The recreated window must be visible and focused again, the same as after setup, so keys
        // from the keyboard reach the view.
        controller.visible().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run (its clock advancing) until the condition holds, failing after 20 s. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // All waits of these tests share the same 20 s limit.
        UiSupport.await(what, 20000, condition);
    }

    /** About half a second of frames: the drawer slides in computeScroll(), which only a draw calls. */
    void frames() {
        // The bitmap has the decor's own size; a zero width or height would make createBitmap
        // throw, so the window must already be laid out.
        View decor = activity().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 passes of 16 ms come to about half a second of frames.
        for (int i = 0; i < 30; i++) {
            TestSupport.runMainLooper(16);
            decor.draw(canvas);
        }
    }

    static String text(TerminalSession session) {
        // Reads the session's display rather than a view, so it works for a session whose page is
        // not shown.
        return TestSupport.screenText(session.getDisplay());
    }

    String await(String expected) {
        // Follows the session shown at call time and returns the screen text once it holds the
        // expected text, failing after 20 s.
        return TestSupport.waitForScreen(view().getTerminalSession().getDisplay(), expected, 20000);
    }

    void close() {
        // A test may have destroyed the activity itself, as the volume-key test does, so it is
        // only torn down when still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Sessions live in the SessionManager singleton beyond the activity, so they are ended
        // here to keep each test separate from the next.
        SessionManager.getInstance().closeAllSessions();
    }
}
