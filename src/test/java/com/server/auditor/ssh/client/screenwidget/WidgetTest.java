/*
 * Checks the widget's empty text and row factory for a free account, then signs up for Pro, opens
 * a local shell session and checks the rows, their tap intents and what the main screen does with
 * them. tap rebuilds what a launcher sends for a row: it reads the row's click fill-in intent out
 * of RemoteViews internals by reflection, merges it into an "action_on_click" intent for the
 * provider, and returns the activity the provider starts. field climbs the class hierarchy so that
 * fields declared in framework superclasses are found. Each time the sessions or hosts change,
 * rows are reloaded with onDataSetChanged before they are read.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.synchronization.SyncTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget (SaListWidgetProvider with the rows of SaListRemoteViewsService) offers Pro and lists
 * nothing for a free account; for a Pro account it lists the open terminal and the saved hosts, and a tap on a row,
 * sent back through the provider, has the main screen reopen that terminal or connect to that host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends SyncTestBase {

    /**
     * Stays null until the Pro part of the test, which is why closeSessions checks it; a failure
     * before sign-up leaves no Flow to close.
     */
    private Flow flow;

    @After
    public void closeSessions() {
        if (flow != null) {
            flow.close();
        }
    }

    @Test
    public void proWidgetListsTerminalsAndHostsAndRowsConnect() throws Exception {
        SaListWidgetProvider provider = new SaListWidgetProvider();
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(SaListRemoteViewsService.class)
                .onGetViewFactory(new Intent());
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SaListWidgetProvider.class, R.layout.home_screen_widget);
        // Before signUp the account is free, so the empty view holds the lock text and the factory
        // has no rows.
        assertEquals(app.getString(R.string.lock_widget_list_text), emptyText(widget));
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());

        signUp(true);
        // Sent as the app would ask the provider to refresh; with Pro but no saved host or session
        // yet, the empty view switches to the empty-list text.
        provider.onReceive(app, new Intent("action_send_connections"));
        assertEquals(app.getString(R.string.empty_widget_list), emptyText(widget));
        flow = new Flow(null);
        Host shell = Flow.save(new Host("localhost", "shell", new LocalProperties("/bin/sh")));
        final int sessionId = SshConnector.connectSilently(flow.screen.activity, shell);
        flow.awaitTerminal(sessionId);

        // The open terminal first, then the host
        rows.onDataSetChanged();
        // Two rows: the open session and the saved shell host, in the order the comment above
        // gives.
        assertEquals(2, rows.getCount());
        assertEquals("shell", text(rows.getViewAt(0), R.id.header_text));
        Intent terminalTap = tap(provider, rows.getViewAt(0), R.id.llHomeScreenListViewItem);
        assertEquals("action_connect_to_current", terminalTap.getAction());
        // The session id travels as a long extra; the -1 default makes a missing extra fail the
        // comparison.
        assertEquals(sessionId, terminalTap.getLongExtra("active_connection_item", -1));
        // deliver hands the tap's intent to the main screen, and awaitTerminal then waits for a
        // fresh terminal screen of that same session.
        flow.screen.deliver(terminalTap);
        assertNotNull(flow.awaitTerminal(sessionId));

        Intent hostTap = tap(provider, rows.getViewAt(1), R.id.llHomeScreenListViewItem);
        assertEquals("action_connect_to_host", hostTap.getAction());
        // The host row carries the saved host's local id, widened to long to match getLongExtra.
        assertEquals((long) shell.getLocalId(), hostTap.getLongExtra("host_item", -1));
        flow.screen.deliver(hostTap);
        // Connecting to the host from its row opens a new session beside the first, so two ids are
        // expected.
        UiSupport.await("a second session", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManager.getInstance().getSessionIds().size() == 2;
            }
        });

        // The close button of the first terminal's row ends that session
        rows.onDataSetChanged();
        // The rows are reloaded first so that they reflect both sessions; the activity intent that
        // tap returns is not needed here.
        tap(provider, rows.getViewAt(0), R.id.button_more);
        UiSupport.await("the session closed", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !SessionManager.getInstance().getSessionIds().contains(sessionId);
            }
        });
    }

    private String emptyText(int widget) {
        // getViewFor gives the widget's inflated view from the shadow, so the empty view's text
        // can be read directly.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.tvEmptyView))
                .getText().toString();
    }

    private String text(RemoteViews row, int id) {
        // apply inflates the row under a throwaway parent so that a real TextView can be read.
        return ((TextView) row.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    /** The fill-in intent of the row's view merged into the list's click template and received by the provider. */
    private Intent tap(SaListWidgetProvider provider, RemoteViews row, int viewId) throws Exception {
        // An explicit intent to the provider with its click action; the row's fill-in below adds
        // the row-specific extras.
        Intent click = new Intent(app, SaListWidgetProvider.class).setAction("action_on_click");
        // Scans the RemoteViews' private action list for the click response on viewId. fillIn with
        // flags 0 keeps click's own action and component and merges in the row's extras.
        for (Object action : (List<?>) field(row, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse") && (Integer) field(action, "mViewId") == viewId) {
                click.fillIn((Intent) field(field(action, "mResponse"), "mFillIntent"), 0);
            }
        }
        // Drains earlier started activities so that the one returned is the provider's answer to
        // this tap; the result is null if the provider starts none.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        provider.onReceive(app, click);
        return shadowOf(app).getNextStartedActivity();
    }

    private static Object field(Object owner, String name) throws Exception {
        // Starts at the runtime class and climbs until a class declares the name. If none does,
        // type becomes null and getDeclaredField throws NullPointerException.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                // setAccessible lets the private framework fields be read.
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            }
        }
    }
}
