package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.valmenex.terminal.TestSupport;
import com.valmenex.terminal.session2.TerminalSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's connection flow as Android would: the main screen binds the session service, the
 * activities the app starts are created (SshUserInfoActivity once, later intents reach it through
 * onNewIntent, as its REORDER_TO_FRONT flag asks) and their dialogs are answered like a user does.
 */
public final class Flow {

    public final MainScreen screen;
    private ActivityController<SshUserInfoActivity> prompt;
    private Intent terminal;

    public Flow() throws Exception {
        UiSupport.resetSingletons();
        screen = MainScreen.start();
    }

    public static Host save(Host host) {
        long id = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(host);
        return AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(id);
    }

    public static String prop(String name) {
        return TestSupport.prop(name);
    }

    /** Runs the app until SshUserInfoActivity gets a request with this action; returns its dialog. */
    public AlertDialog await(String action) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStarted();
            if (next != null && SshUserInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
                if (prompt == null) {
                    prompt = Robolectric.buildActivity(SshUserInfoActivity.class, next).setup();
                } else {
                    prompt.newIntent(next);
                }
                if (action.equals(next.getAction())) {
                    // Prompts wait up to two seconds while the log is shown
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
                    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                }
            }
        }
        fail("no request " + action);
        return null;
    }

    /** Runs the app until it opens the terminal screen for this session; returns the session. */
    public TerminalSession awaitTerminal(long sessionId) {
        long end = System.currentTimeMillis() + 30000;
        while (terminal == null || terminal.getLongExtra("parameter_history", 0) != sessionId) {
            if (System.currentTimeMillis() > end) {
                fail("terminal screen not opened for session " + sessionId);
            }
            nextStarted();
        }
        return SessionManager.getInstance().getSession(sessionId);
    }

    public SshUserInfoActivity promptActivity() {
        return prompt.get();
    }

    private Intent nextStarted() {
        TestSupport.runMainLooper(40);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && TerminalActivity.class.getName().equals(next.getComponent().getClassName())) {
            terminal = next;
        }
        return next;
    }
}
