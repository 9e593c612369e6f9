/*
 * Month scale for TimeFormatter with 30-day units (2,592,000,000 ms) and buckets from 1 to 12
 * months. pickScale falls back to it for 30 days or more; 100 days gives 3 units and "3 - 4
 * months", while 13 or more whole units read "> 12 months".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MonthsScale implements TimeScale {

    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> sessionDurationMonthRanges = new ArrayList<Pair<Integer, Integer>>();

        sessionDurationMonthRanges.add(Pair.create(1, 2));
        sessionDurationMonthRanges.add(Pair.create(3, 4));
        sessionDurationMonthRanges.add(Pair.create(5, 7));
        sessionDurationMonthRanges.add(Pair.create(8, 10));
        sessionDurationMonthRanges.add(Pair.create(11, 12));

        return sessionDurationMonthRanges;
    }

    @Override
    public long getUnitMillis() {
        return 2592000000L;
    }

    @Override
    public String getSuffix() {
        return " months";
    }
}
