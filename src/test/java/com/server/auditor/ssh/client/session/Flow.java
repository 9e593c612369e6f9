/*
 * Test helper that plays both Android and the user around the app's connection flow. Its
 * constructor swaps in a new event bus and then starts the main screen; save and sshHost build
 * hosts the way the app stores them. nextStarted is the pump: it runs the main looper, queues the
 * activities the app started in the order they started, records the latest terminal screen, and
 * creates or feeds SshUserInfoActivity. next and awaitTerminal loop on nextStarted until what they
 * wait for appears. The static dialog helpers read and answer the latest AlertDialog, and service
 * and close reach the bound SessionStorageService so that a test's @After can end the sessions it
 * left open.
 */
package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.service.SessionStorageService;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's connection flow as Android would: the main screen binds the session service; the
 * activities the app starts are created (while SshUserInfoActivity lives, later requests reach it
 * through onNewIntent, as its REORDER_TO_FRONT flag asks); their dialogs are answered as a user does.
 */
public final class Flow {

    /**
     * Login values for the test server, read from TestSupport properties and shared by every test
     * that logs in.
     */
    public static final String USER = TestSupport.prop("ssh.user");
    public static final String PASSWORD = TestSupport.prop("ssh.password");

    public final MainScreen screen;
    /**
     * The live prompt activity; it is rebuilt when a request arrives after the previous one
     * finished, so answers always reach the one showing now.
     */
    private ActivityController<SshUserInfoActivity> prompt;
    /**
     * The last TerminalActivity intent nextStarted saw; awaitTerminal clears it after a match, so
     * the next wait needs a new terminal screen.
     */
    private Intent terminal;
    /**
     * Activities already taken from Robolectric but not yet handled, oldest at the head;
     * nextStarted handles one per call.
     */
    private final ArrayDeque<Intent> started = new ArrayDeque<>();
    /**
     * Cached after the first bind so that service() binds only once per Flow.
     */
    private SessionStorageService service;

    public Flow(Intent launch) throws Exception {
        UiSupport.resetSingletons();
        // Services and screens of earlier tests stay subscribed to the process-wide bus; a new process has none
        Field bus = EventBusHolder.class.getDeclaredField("eventBus");
        bus.setAccessible(true);
        // The static field is replaced before MainScreen.start, so the new screen subscribes to
        // this bus.
        bus.set(null, new EventBus());
        // Every caller shown passes null for launch.
        screen = MainScreen.start(launch);
    }

    /** Saves the host as the host editor does and loads it back as the host list does. */
    public static Host save(Host host) {
        // saveHost returns the new local id; reading the host back by that id gives callers the
        // stored model and its local id.
        long id = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(host);
        return AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(id);
    }

    public static Host sshHost(int port, Identity identity) {
        return new Host(TestSupport.prop("ssh.host"), "box", new SshProperties(port, null, null, null, identity));
    }

    public static Host sshHost(Identity identity) {
        return sshHost(TestSupport.intProp("ssh.port"), identity);
    }

    /** Runs the app until SshUserInfoActivity gets its next request; returns that request's action. */
    public String next() {
        // 30-second wall-clock limit. Each pass pumps once, so activities other than the prompt
        // are consumed and skipped.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStarted();
            if (next != null && SshUserInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
                // Prompts wait two seconds while the log is shown
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
                return next.getAction();
            }
        }
        // fail throws AssertionError, so the return after it is never reached.
        fail("no request for SshUserInfoActivity");
        return null;
    }

    public SshUserInfoActivity promptActivity() {
        // Holds a value only after next has built the prompt activity.
        return prompt.get();
    }

    /** Runs the app until it opens the terminal screen for this session; returns the session. */
    public TerminalSession awaitTerminal(long sessionId) {
        long end = System.currentTimeMillis() + 30000;
        // Matches on the "parameter_history" extra, which carries the session id. A terminal
        // screen for another session is simply overwritten by later ones while the loop waits.
        while (terminal == null || terminal.getLongExtra("parameter_history", 0) != sessionId) {
            if (System.currentTimeMillis() > end) {
                fail("terminal screen not opened for session " + sessionId);
            }
            nextStarted();
        }
        // Cleared so that a second awaitTerminal for the same session waits for a new terminal
        // screen, as WidgetTest does after a tap.
        terminal = null;
        return SessionManager.getInstance().getSession(sessionId);
    }

    /**
     * Takes the activities the app started, oldest first (Robolectric hands out the newest first), and delivers
     * SshUserInfoActivity's requests.
     */
    private Intent nextStarted() {
        // Lets the app run before collecting what it started.
        TestSupport.runMainLooper(40);
        List<Intent> newest = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Inserting at index 0 reverses the newest-first order, so the deque stays oldest
            // first.
            newest.add(0, intent);
        }
        started.addAll(newest);
        // poll returns null when nothing is queued; callers loop on that.
        Intent next = started.poll();
        if (next != null && TerminalActivity.class.getName().equals(next.getComponent().getClassName())) {
            terminal = next;
        } else if (next != null && SshUserInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
            // A prompt that is missing or finishing is built fresh with setup, which creates,
            // starts and resumes it; a live one receives the request through newIntent.
            if (prompt == null || prompt.get().isFinishing()) {
                prompt = Robolectric.buildActivity(SshUserInfoActivity.class, next).setup();
            } else {
                prompt.newIntent(next);
            }
        }
        return next;
    }

    public static AlertDialog dialog() {
        // The latest AlertDialog anywhere in the app, which the helpers below take to be the
        // connection dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The page of the connection dialog that shows now (log, prompt, host key, connection type). */
    public static View page() {
        return ((ViewFlipper) dialog().findViewById(R.id.flipper)).getCurrentView();
    }

    /** The text of this view on the page shown, or elsewhere in the dialog. */
    public static String text(int id) {
        View view = page().findViewById(id);
        // Falls back to the whole dialog for views outside the flipper, such as the state and log
        // text.
        return ((TextView) (view != null ? view : dialog().findViewById(id))).getText().toString();
    }

    /** Types the answer key by key into the prompt shown, ticks "save" if asked, and taps OK. */
    public static void answer(String text, boolean save) {
        EditText field = (EditText) page().findViewById(R.id.authPromptEditText);
        // Appending one character at a time fires the text watchers for each key, as typing would.
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
        ((CheckBox) page().findViewById(R.id.checkbox)).setChecked(save);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    public static void click(int button) {
        dialog().getButton(button).performClick();
        // Idles so that the button's handler and whatever it posted run before the caller checks
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String screen(TerminalSession session, String expected) {
        // Waits up to 20 seconds for the expected text on the session's display.
        return TestSupport.waitForScreen(session.getDisplay(), expected, 20000);
    }

    /** The running SessionStorageService, bound as SessionManager binds it. */
    public SessionStorageService service() {
        if (service == null) {
            Context app = RuntimeEnvironment.getApplication();
            app.bindService(new Intent(app, SessionStorageService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service = ((SessionStorageService.LocalBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, 0);
            // onServiceConnected runs from the main looper, so idling here lets service be set
            // before it is returned.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    /** Ends the service as Android does, closing what a test left open. */
    public void close() {
        // onDestroy is called directly, as the system would call it when the service ends.
        service().onDestroy();
    }

    /** A free port below the range the system hands out to outgoing connections, so none of them takes it. */
    public static int freePort() {
        // Starts at a random port from 20000 to 27999 and climbs until a bind succeeds.
        // try-with-resources closes the socket at once, so the port is free but not held when
        // returned.
        for (int port = 20000 + new Random().nextInt(8000); ; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException taken) {
                // try the next one
            }
        }
    }
}
