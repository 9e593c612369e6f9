/*
 * Date helpers that parse and print the "yyyy-MM-dd HH:mm:ss" form in GMT, shorten the last-sync
 * time when it falls on today, and label a moment relative to today. Every GMT formatter here
 * comes from createGmtFormat.
 */
package com.server.auditor.ssh.client.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private static Calendar currentCalendar() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * Compares year and day of year with the current calendar in the default time zone; a time
     * from today is rewritten in the today format, while any other parsed time, or unparsable
     * input, comes back as given.
     */
    public static String formatLastSyncTime(String time) {
        try {
            final Date date = SyncConstants.LastSyncTime.sLastSyncFormat.parse(time);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (calendar.get(Calendar.YEAR) == currentCalendar().get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == currentCalendar().get(Calendar.DAY_OF_YEAR)) {
                time = SyncConstants.LastSyncTime.sLastSyncFomratToday.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  time;
    }

    /**
     * Unparsable input yields the current time instead of an exception.
     */
    public static Date parseDateTime(String s) {
        Date date;
        try {
            date = createGmtFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        }
        catch (ParseException e) {
            date = new Date();
        }
        return date;
    }

    public static CharSequence getRelativeDayLabel(long millis) {
        // Day granularity makes the span read in whole days; the "0 days ago" text is swapped for
        // the localized today string.
        CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS);

        if (relativeTimeSpan.equals("0 days ago")) {
            relativeTimeSpan = TermiusApplication.getAppContext().getString(R.string.relative_day_today);
        }
        return relativeTimeSpan;
    }

    @Nullable
    public static String formatDateTime(Date date) {
        return createGmtFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Turns the 'T'-separated ISO form into the space-separated form of formatDateTime, both in
     * GMT; empty, null or unparsable input returns null.
     */
    @Nullable
    public static String normalizeIsoDate(String date){
        String result = null;
        if (!TextUtils.isEmpty(date)){
            SimpleDateFormat isoDateFuncional = createGmtFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                result = formatDateTime(isoDateFuncional.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Locale.US keeps digits fixed whatever the device locale, and a new instance per call means
     * no formatter is shared between threads.
     */
    @NonNull
    public static SimpleDateFormat createGmtFormat(String format) {
        final SimpleDateFormat sFormat = new SimpleDateFormat(format, Locale.US);
        sFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        return sFormat;
    }
}
