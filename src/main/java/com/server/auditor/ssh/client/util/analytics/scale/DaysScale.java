/*
 * Day scale for TimeFormatter: one unit is 86,400,000 ms (24 hours), and buckets run from 1 to 30
 * days. pickScale hands it durations from one day up to just under 30 days, so a 10-day value
 * (864,000,000 ms) formats as "6 - 10 days".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class DaysScale implements TimeScale {

    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> sessionDurationDayRanges = new ArrayList<Pair<Integer, Integer>>();

        sessionDurationDayRanges.add(Pair.create(1, 2));
        sessionDurationDayRanges.add(Pair.create(3, 5));
        sessionDurationDayRanges.add(Pair.create(6, 10));
        sessionDurationDayRanges.add(Pair.create(11, 15));
        sessionDurationDayRanges.add(Pair.create(16, 30));

        return sessionDurationDayRanges;
    }

    @Override
    public long getUnitMillis() {
        return 86400000L;
    }

    @Override
    public String getSuffix() {
        return " days";
    }
}
