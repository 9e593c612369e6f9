/*
 * Checks the weekly object-count statistics and the error report for an unreadable key, reading
 * both from the log ShadowLog captures. A fresh process stores two ssh hosts and three keys whose
 * text is not a key, then starts the main screen, which sends one count hit per kind of object. A
 * second start in the same week must send none. Opening the key edit screen for one of those keys
 * must then log a JSchException under the "Crashlytics" tag.
 */
package com.server.auditor.ssh.client.statistics;

import android.content.Intent;

import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's weekly statistics (ObjectCountReporter) send the count of each kind of object through
 * AnalyticsTracker to the Google Analytics stand-in (hits logged under "GAv4"), once per week; a stored key that JSch
 * cannot read is reported to the Crashlytics stand-in (log tag "Crashlytics") when its screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void objectCountsAreSentWeeklyAndErrorsReachCrashlytics() throws Exception {
        MainScreen.freshProcess();
        Flow.save(new Host("10.0.0.1", "one", new SshProperties()));
        Flow.save(new Host("10.0.0.2", "two", new SshProperties()));
        // The three keys are posted through the API adapter, each with "not a key" as its key
        // text.
        for (int i = 0; i < 3; i++) {
            AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("key " + i, "", "not a key", ""));
        }
        MainScreen.start();
        List<String> counts = hits("ec=Count Of Objects");
        // Each of the 17 kinds of object sends exactly one hit.
        assertEquals(17, counts.size());
        // Two hosts land in the bucket labelled "2 - 3" with the value 2.
        assertEquals(1, hits("ea=Hosts Ssh (Without Identity)", "el=2 - 3", "ev=2").size());
        assertEquals(1, hits("ea=SSH-Keys", "el=2 - 3", "ev=3").size());
        // A kind with no objects still sends a hit, in bucket "0 - 1" with value 0.
        assertEquals(1, hits("ea=Hosts Local", "el=0 - 1", "ev=0").size());

        // Within the week the next start sends none
        MainScreen.start();
        // Still 17 hits: the second start added none.
        assertEquals(17, hits("ec=Count Of Objects").size());

        Intent edit = new Intent().setAction("edit").putExtra("ssh_key_extra",
                AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().get(0));
        Robolectric.buildActivity(SshKeyManagerChangeActivity.class, edit).setup();
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        // Only the last report is checked, and it must carry the failure JSch raised on the bad
        // key.
        assertTrue(reports.get(reports.size() - 1).throwable instanceof JSchException);
    }

    /** The analytics hits logged so far that carry all the given parameters. */
    private static List<String> hits(String... parameters) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // all starts true, so hits() with no parameters returns every hit.
            boolean all = true;
            for (String parameter : parameters) {
                // A parameter matches only when followed by a comma or a closing brace, so "ev=2"
                // does not match a hit carrying "ev=23".
                all &= item.msg.contains(parameter + ",") || item.msg.contains(parameter + "}");
            }
            if (all) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
