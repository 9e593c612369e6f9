/*
 * Hour scale for TimeFormatter with 3,600,000 ms units and buckets from 3 to 24 hours. pickScale
 * picks it for durations from 3 hours, the minutes cutoff, up to under 24 hours, which is why the
 * first bucket starts at 3; 5.5 hours truncates to 5 and reads "5 - 7 hours".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class HoursScale implements TimeScale {
    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> sessionDurationHourRanges = new ArrayList<Pair<Integer, Integer>>();

        sessionDurationHourRanges.add(Pair.create(3, 4));
        sessionDurationHourRanges.add(Pair.create(5, 7));
        sessionDurationHourRanges.add(Pair.create(8, 10));
        sessionDurationHourRanges.add(Pair.create(11, 15));
        sessionDurationHourRanges.add(Pair.create(16, 24));

        return sessionDurationHourRanges;
    }

    @Override
    public long getUnitMillis() {
        return 3600000L;
    }

    @Override
    public String getSuffix() {
        return " hours";
    }
}
