/*
 * Drives a Pro-account main screen that has one local shell session open, and sends it
 * connectivity broadcasts. For each broadcast it checks which services start, and it checks that a
 * no-connectivity broadcast empties the session list. servicesAfter keeps each broadcast's results
 * apart: it drains earlier started services, sends the broadcast, runs the main looper and
 * collects the actions of whatever started. The Flow built in the test is shared with the @After
 * method, which ends the session service.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's NetworkBroadcastReceiver: for a Pro account a regained connection starts a full sync,
 * at most once in 5 seconds, and a lost connection closes every session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkChangeTest extends SyncTestBase {

    /**
     * Assigned at the start of the test; closeSessions uses it without a null check.
     */
    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    @Test
    public void connectionSyncsAtMostEveryFiveSecondsAndLossClosesSessions() throws Exception {
        signUp(true);
        flow = new Flow(null);
        pump();
        // A local /bin/sh host opens a real session without any network server, and awaitTerminal
        // waits until that session's terminal screen opens.
        int id = SshConnector.connectSilently(flow.screen.activity, Flow.save(new Host("localhost", "shell", new LocalProperties("/bin/sh"))));
        flow.awaitTerminal(id);

        List<String> fullSync = Arrays.asList("action_full_sync", "action_get_settings");
        // The first broadcast after the session opens starts both services in this order. The
        // second, sent straight after, falls inside the 5-second window and starts none.
        assertEquals(fullSync, servicesAfter(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // Taken after the first sync's broadcast has been handled, so the sleep below ends at
        // least 5 seconds later; for example, if 1200 ms have passed it sleeps 3800 ms. Math.max
        // keeps the argument at zero or above when the 5 seconds are already gone.
        long first = System.currentTimeMillis();
        assertEquals(new ArrayList<String>(), servicesAfter(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        // The receiver measures the 5 seconds on the wall clock
        Thread.sleep(Math.max(0, first + 5000 - System.currentTimeMillis()));
        assertEquals(fullSync, servicesAfter(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        // EXTRA_NO_CONNECTIVITY marks a lost connection; servicesAfter is not used because only
        // the sessions closing is checked.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        UiSupport.await("sessions closed", 20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManager.getInstance().getSessionIds().isEmpty();
            }
        });
    }

    /** The actions of the services started when the broadcast arrives. */
    private List<String> servicesAfter(Intent broadcast) {
        // Drains services started by setup or an earlier broadcast, so the list returned holds
        // only what this broadcast started.
        while (shadowOf(app).getNextStartedService() != null) {
            continue;
        }
        app.sendBroadcast(broadcast);
        // Runs the receiver and everything it posted to the main looper before any started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each entry it returns, so the loop ends with the queue
        // empty.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(started.getAction());
        }
        return actions;
    }
}
