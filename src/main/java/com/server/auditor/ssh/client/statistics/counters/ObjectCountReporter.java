/*
 * Sends periodic analytics about stored data: one timed event per registered counter, and one
 * custom event per shortcut string from ShortcutsCollector. Each send method gates on isDue, using
 * an interval and a preference key chosen by the caller. The current time is saved under that key
 * only after the events are sent, so each key throttles its own report. Until a key has a saved
 * time, the interval is measured from the app's first install time. If the install time is
 * unavailable, nothing is ever sent.
 */
package com.server.auditor.ssh.client.statistics.counters;

import android.content.Context;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.analytics.scale.PlainScale;

import java.util.List;

public class ObjectCountReporter {
    /**
     * One array is shared by all instances, and its order is the order in which count events are
     * sent. Adding an entry here is enough for sendCountsIfDue to report it.
     */
    private static ObjectCounter[] counters = {
            new LocalHostCounter(),
            new HostsSshWithIdentityCounter(),
            new HostsSshWithoutIdentityCounter(),
            new HostsTelnetWithIdentityCounter(),
            new HostsTelnetWithoutIdentityCounter(),
            new VisibleIdentityCounter(),
            new InvisibleIdentityCounter(),
            new SshKeyCounter(),
            new LocalRuleCounter(),
            new RemoteRuleCounter(),
            new DynamicRuleCounter(),
            new TagCounter(),
            new GroupWithIdentityCounter(),
            new GroupWithoutIdentityCounter(),
            new LocalHistoryCounter(),
            new SshHistoryCounter(),
            new SnippetCounter(),
    };

    /**
     * Holds one last-sent timestamp for each key passed to the send methods.
     */
    private SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
    /**
     * The app's first install time, used when a key has no saved timestamp. A null value keeps
     * isDue false forever.
     */
    private Long baseTime;

    public ObjectCountReporter(Context context) {
        baseTime = AppUtils.getFirstInstallTime(context);
    }

    public void sendShortcutsIfDue(long interval, String key) {
        if (isDue(interval, key)) {
            ShortcutsCollector collector = new ShortcutsCollector();
            List<String> shortcuts = collector.getShortcuts();
            for (int i = 0; i < shortcuts.size(); i++) {
                // Events are numbered by position starting from 1; for example, shortcuts
                // ["a","b"] send ("a",1) and then ("b",2).
                AnalyticsTracker.getInstance().sendCustomEvent(shortcuts.get(i), i + 1);
            }
            // The timestamp is saved after the loop, so if sending throws, the key stays due for
            // the next call.
            saveTimestamp(key);
        }
    }

    public void sendCountsIfDue(long interval, String key) {
        if (isDue(interval, key)) {
            for (ObjectCounter counter : counters) {
                reportCount(counter);
            }
            // Saving after all counters have run means a counter that throws leaves the key
            // unsaved, and the whole batch is retried on the next call.
            saveTimestamp(key);
        }
    }

    private void saveTimestamp(String key) {
        preferences.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    private static void reportCount(ObjectCounter counter) {
        long count = counter.getCount();
        AnalyticsTracker.getInstance().sendTimedEvent("Count Of Objects", counter.getLabel(), new PlainScale(), count);
    }

    // Due once the interval has passed since the last saved timestamp, or since the base time if none was saved.
    private boolean isDue(long interval, String key) {
        if (baseTime == null) {
            return false;
        }
        Long timestamp = preferences.getLong(key, baseTime);
        // The comparison is strict: with an interval of 86400000 and a saved timestamp of 1000, a
        // call at time 86401000 is not due yet, and a call at 86401001 is.
        return System.currentTimeMillis() - timestamp > interval;
    }
}
