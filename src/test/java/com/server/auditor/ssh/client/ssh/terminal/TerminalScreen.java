package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terminal screen as the app opens it: the main screen binds the session service, SshConnector starts a
 * session to the machine's shell and asks for TerminalActivity with "parameter_history"; the test starts the
 * activity from that very intent and types into the view that shows.
 */
final class TerminalScreen {

    final MainScreen main;
    ActivityController<TerminalActivity> controller;

    TerminalScreen() {
        main = MainScreen.start();
    }

    TerminalActivity activity() {
        return controller.get();
    }

    /** Connects a saved local shell host as a tap on it does; returns the session id. */
    int connectShell(String title) {
        Host host = new Host("localhost", title, new LocalProperties("/bin/sh"));
        long id = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(host);
        return SshConnector.connectSilently(main.activity,
                AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(id));
    }

    /** Runs the app until it asks for the terminal screen of this session; returns that intent. */
    static Intent awaitTerminalIntent(int sessionId) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            TestSupport.runMainLooper(40);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && TerminalActivity.class.getName().equals(next.getComponent().getClassName())
                    && next.getLongExtra("parameter_history", 0) == sessionId) {
                return next;
            }
        }
        fail("terminal screen not asked for session " + sessionId);
        return null;
    }

    /** Opens the screen on a new shell session (or brings the running screen the new intent). */
    int openShell(String title) {
        int id = connectShell(title);
        Intent intent = awaitTerminalIntent(id);
        if (controller == null) {
            // The screen in front has the window focus, as Android gives it (keys from the keyboard need it)
            controller = Robolectric.buildActivity(TerminalActivity.class, intent).setup().windowFocusChanged(true);
        } else {
            controller.newIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static TerminalSession session(int id) {
        return SessionManager.getInstance().getSession(id);
    }

    /** The terminal view of the page that shows. */
    TerminalView view() {
        TerminalActivity activity = activity();
        android.support.v4.view.ViewPager pager =
                (android.support.v4.view.ViewPager) activity.findViewById(com.server.auditor.ssh.client.R.id.terminal_pager);
        TerminalPagerAdapter adapter = (TerminalPagerAdapter) pager.getAdapter();
        return adapter.getCachedFragment(pager.getCurrentItem()).getTerminalView();
    }

    /** A tap on the terminal, as a user gives one to bring up the keyboard. */
    void tap() {
        TerminalView view = view();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Types the line with the soft keyboard into the view that shows, then Enter. */
    void type(String line) {
        InputConnection input = view().onCreateInputConnection(new EditorInfo());
        input.commitText(line, 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String await(String expected) {
        return TestSupport.waitForScreen(view().getTerminalSession().getDisplay(), expected, 20000);
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        SessionManager.getInstance().closeAllSessions();
    }
}
