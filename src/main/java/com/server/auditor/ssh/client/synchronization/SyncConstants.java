/*
 * Holds shared date formats for the last-sync time, built with the device's default locale when
 * the class loads.
 */
package com.server.auditor.ssh.client.synchronization;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SyncConstants {

    /**
     * Formats of the "last_sync_datetime" preference: the stored form and the short form shown
     * for a sync made today.
     */
    public static class LastSyncTime {
        /**
         * Uses the locale's short month name and a 24-hour clock.
         */
        public static final SimpleDateFormat sLastSyncFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        public static final SimpleDateFormat sLastSyncFomratToday = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }
}
