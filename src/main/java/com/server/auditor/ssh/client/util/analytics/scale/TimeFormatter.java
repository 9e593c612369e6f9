/*
 * Turns a millisecond value into a bucket label for a given TimeScale, and picks a scale from
 * seconds up to months by comparing a duration with each scale's top bucket. Values are divided by
 * the scale's unit and truncated to whole units before they are matched against the ranges.
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.List;

public final class TimeFormatter {
    private TimeScale scale;

    public TimeFormatter(TimeScale scale) {
        this.scale = scale;
    }

    /**
     * Truncating division: 119,999 ms on a minute scale gives 1.
     */
    public final long toUnits(long timeInMillis) {
        return timeInMillis / scale.getUnitMillis();
    }

    public final String formatDuration( long timeInMillis ) {
        int timeValue = (int) (timeInMillis / scale.getUnitMillis());

        List<Pair<Integer, Integer>> aggregatedRanges = scale.getRanges();
        String timeSuffix = scale.getSuffix();
        if (timeSuffix == null) {
            timeSuffix = "";
        }
        // Below the first lower bound or above the last upper bound the label is open-ended, so 2
        // minutes on MinutesScale reads "< 3 minutes"; inside those bounds, the first range that
        // holds the value wins.
        if (aggregatedRanges.size() > 0) {

            if (timeValue < lowerBound(aggregatedRanges)) {
                return "< " + lowerBound(aggregatedRanges) + timeSuffix;
            }
            if (timeValue > upperBound(aggregatedRanges)) {
                return "> " + upperBound(aggregatedRanges) + timeSuffix;
            }

            for ( Pair<Integer, Integer> range: aggregatedRanges ) {
                if (timeValue >= range.first && timeValue <= range.second) {
                    return String.format("%d - %d%s", range.first, range.second, timeSuffix);
                }
            }
        }

        // Reached with an empty range list, or with a value that lies in a gap between ranges: the
        // bare unit count plus suffix.
        return String.valueOf(timeValue) + timeSuffix;
    }

    /**
     * Each cutoff is a scale's unit times its top bound: under 180,000 ms gives seconds, under
     * 10,800,000 minutes, under 86,400,000 hours, under 2,592,000,000 days, and anything else
     * months; 300,000 ms falls to minutes and reads "3 - 5 minutes".
     */
    public static TimeScale pickScale(long millis) {
        TimeScale scale;

        SecondsScale secondsScale = new SecondsScale();
        final List<Pair<Integer, Integer>> secondsRanges = secondsScale.getRanges();

        MinutesScale minutesScale = new MinutesScale();
        final List<Pair<Integer, Integer>> minuteRanges = minutesScale.getRanges();

        HoursScale hoursScale = new HoursScale();
        final List<Pair<Integer, Integer>> hourRanges = hoursScale.getRanges();

        DaysScale daysScale = new DaysScale();
        final List<Pair<Integer, Integer>> dayRanges = daysScale.getRanges();

        if ( millis < secondsScale.getUnitMillis() * upperBound(secondsRanges)) {
            scale = secondsScale;
        } else {
            long unitMillis = minutesScale.getUnitMillis();
            if ( millis < unitMillis * upperBound(minuteRanges)) {
                scale = minutesScale;
            } else if ( millis < hoursScale.getUnitMillis() * upperBound(hourRanges)) {
                scale = hoursScale;
            } else if ( millis < daysScale.getUnitMillis() * upperBound(dayRanges)) {
                scale = daysScale;
            } else {
                scale = new MonthsScale();
            }
        }

        return scale;
    }

    /**
     * Both bounds assume a non-empty list ordered by value; an empty list throws, which
     * formatDuration avoids by checking the size first.
     */
    private static Integer lowerBound(final List<Pair<Integer, Integer>> aggregatedRanges) {
        return aggregatedRanges.get(0).first;
    }

    private static Integer upperBound(final List<Pair<Integer, Integer>> aggregatedRanges) {
        return aggregatedRanges.get(aggregatedRanges.size() - 1).second;
    }
}
