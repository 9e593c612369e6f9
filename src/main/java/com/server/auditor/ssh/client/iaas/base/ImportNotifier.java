/*
 * Sends one analytics event per outcome, all under the "Cloud Import" category. Each method passes
 * an action name, a label and a number.
 */
package com.server.auditor.ssh.client.iaas.base;

import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

/**
 * Reports the outcome of a cloud host import to analytics.
 */
public class ImportNotifier {

    private static final String CATEGORY = "Cloud Import";

    public static void reportImportedHosts(String filter, int count) {
        AnalyticsTracker.getInstance().sendEvent(CATEGORY, "Imported Hosts", filter, count);
    }

    public static void reportFailedHosts(String errorFilter, int count) {
        AnalyticsTracker.getInstance().sendEvent(CATEGORY, "Failed Hosts", errorFilter, count);
    }

    /**
     * The count is sent both as the label text and as the value.
     */
    public static void reportHostsCount(int count) {
        AnalyticsTracker.getInstance().sendEvent(CATEGORY, "Hosts Count", String.valueOf(count), count);
    }

    /**
     * Example: 75 is sent with the label "75%" and the value 75.
     */
    public static void reportSuccessRate(int percent) {
        AnalyticsTracker.getInstance().sendEvent(CATEGORY, "Success Rate", percent + "%", percent);
    }
}
