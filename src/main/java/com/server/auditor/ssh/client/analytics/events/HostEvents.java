/*
 * Records one-time onboarding milestones for hosts and groups, plus a few per-session host events,
 * under the "Hosts" category. Each milestone method checks a flag in the registry's
 * SharedPreferences, sends a duration in milliseconds, then writes the flag so the event does not
 * repeat. Some milestones are chained through stored values. trackFirstGroupCreated stores the
 * time that trackFirstHostAddedToGroup needs, and trackFirstHostCreated stores the id and time
 * that trackFirstHostOpened needs, so the later event stays silent until the earlier one has run.
 */
package com.server.auditor.ssh.client.analytics.events;

import android.content.Context;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.groups.BaseListFragment;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.util.List;

public class HostEvents {

    /**
     * Runs only while "should_send_first_group_created_event" is true, and measures the duration
     * from the app's first install time. If that time is unavailable, nothing is sent and the flag
     * stays set, so a later call can still report.
     */
    public static void trackFirstGroupCreated(Context context) {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        if (sharedPreferences.getBoolean("should_send_first_group_created_event", false)) {
            Long time = AppUtils.getFirstInstallTime(context);
            if (time != null) {
                long timeSinceFirstTap = System.currentTimeMillis() - time;
                AnalyticsTracker.getInstance().sendDurationEvent(
                        "Hosts",
                        "First Group Created Time",
                        timeSinceFirstTap);
                // Clearing the flag makes the event one-time, and the stored timestamp becomes the
                // start point that trackFirstHostAddedToGroup measures from.
                sharedPreferences.edit()
                        .putBoolean("should_send_first_group_created_event", false)
                        .putLong("first_group_created_time", System.currentTimeMillis())
                        .apply();
            }
        }
    }

    public static void trackFirstHostAddedToGroup(GroupDBModel groupDBModel) {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        // A stored group time of 0 means the first-group event has not been recorded, so nothing
        // is sent before it. A null group also sends nothing and leaves the flag unset, so a later
        // call can still report.
        if (!sharedPreferences.getBoolean("first_host_added_to_group", false) &&
                sharedPreferences.getLong("first_group_created_time", 0) != 0) {
            if (groupDBModel != null) {
                long createdTime = sharedPreferences.getLong("first_group_created_time", 0);
                long timeSinceFirstTap = System.currentTimeMillis() - createdTime;
                AnalyticsTracker.getInstance().sendDurationEvent(
                        "Hosts",
                        "First Host Added To Group",
                        timeSinceFirstTap
                );
                sharedPreferences.edit().putBoolean("first_host_added_to_group", true).apply();
            }
        }
    }

    public static void trackFirstHostCreated(long hostId) {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        if (sharedPreferences.getBoolean("should_send_fist_host_event", false)) {
            // A host can count as first only if no first host id has been stored yet, which the -1
            // default signals.
            boolean isFirstHost = (sharedPreferences.getInt("first_ssh_host_id", -1) ==
                    -1);
            List<HostDBModel> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted();
            // Any other non-deleted host with an SSH config means this is not the first SSH host;
            // the host with the given id is skipped so it cannot disqualify itself.
            for (HostDBModel hostDBModel : hosts) {
                if (hostDBModel.getIdInDatabase() != hostId && hostDBModel.hasSshConfig()) {
                    isFirstHost = false;
                }
                if (!isFirstHost) {
                    break;
                }
            }

            if (isFirstHost) {
                long currentTime = System.currentTimeMillis();
                // Despite its name, this is the stored start time that the duration is measured
                // from; with no positive value, nothing is sent and the flag stays set. For
                // example, a stored 1,000 and a current time of 61,000 report 60,000 ms.
                long now = sharedPreferences.getLong("first_ssh_host_created_time", 0);
                if (now > 0) {
                    long sessionLength = currentTime - now;
                    AnalyticsTracker.getInstance().sendDurationEvent(
                            "Hosts",
                            "Time Before Created First Host",
                            sessionLength);
                    // The start time is overwritten with the creation time, so
                    // trackFirstHostOpened measures from the moment the first host was created;
                    // the id is cast to int to match its getInt read.
                    sharedPreferences.edit()
                            .putInt("first_ssh_host_id", (int) hostId)
                            .putLong("first_ssh_host_created_time", currentTime)
                            .putBoolean("should_send_fist_host_event", false)
                            .apply();
                }
            }
        }
    }

    public static void trackFirstHostOpened(long hostId) {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        int hostIdInPrefs = sharedPreferences.getInt("first_ssh_host_id", -1);
        long currentTime = System.currentTimeMillis();
        // Defaulting to the current time makes a missing timestamp equal currentTime, so the now
        // != currentTime check blocks the event until trackFirstHostCreated has stored a time. The
        // event also fires only for the stored first host and only once.
        long now = sharedPreferences.getLong("first_ssh_host_created_time", currentTime);
        if (hostIdInPrefs != -1 && hostId == hostIdInPrefs && now != currentTime &&
                !sharedPreferences.getBoolean("first_host_opened", false)) {
            long sessionLength = currentTime - now;
            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "Time Before Connected To First Created Host",
                    sessionLength);
            sharedPreferences.edit().putBoolean("first_host_opened", true).apply();
        }
    }

    public static void trackFirstHostEdited(Context context) {
        SharedPreferences sharedPreferences = AdapterRegistry.getInstance().getSharedPreferences();
        // One-time event whose flag is set only after a send, so a missing install time lets a
        // later edit report instead.
        if (!sharedPreferences.getBoolean("first_time_edit_host", false)) {
            Long time = AppUtils.getFirstInstallTime(context);
            if (time != null) {
                long timeSinceFirstTap = System.currentTimeMillis() - time;
                AnalyticsTracker.getInstance().sendDurationEvent(
                        "Hosts",
                        "Time Before Edited Host First Time",
                        timeSinceFirstTap);
                sharedPreferences.edit().putBoolean("first_time_edit_host", true).apply();
            }
        }
    }

    public static void trackOsType(String type) {
        AnalyticsTracker.getInstance().sendEvent(
                "Hosts",
                "OS Type",
                type,
                0
        );
    }

    public static void trackSessionStarted(BaseListFragment currentFragmentIn) {
        if (currentFragmentIn != null) {
            // The label depends only on whether the fragment has a current group id; a null
            // fragment sends nothing.
            String action = currentFragmentIn.getCurrentGroupId() != null ? "Host is in group" : "Host isn’t in group";
            AnalyticsTracker.getInstance().sendEvent(
                    "Hosts",
                    "Session Started",
                    action,
                    0
            );
        }
    }

    public static void trackSessionClosedFromToolbar() {
        AnalyticsTracker.getInstance().sendEvent(
                "Hosts",
                "Session Closed",
                "Close from toolbar",
                0
        );
    }

    public static void trackSessionClosedAll() {
        AnalyticsTracker.getInstance().sendEvent(
                "Hosts",
                "Session Closed",
                "Close all from host item",
                0
        );
    }

}
