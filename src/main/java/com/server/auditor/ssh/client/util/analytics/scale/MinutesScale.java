/*
 * Minute scale for TimeFormatter with 60,000 ms units and buckets from 3 to 180 minutes. Durations
 * under 180 seconds go to the seconds scale, so pickScale only sends 3 minutes or more here; 20
 * minutes (1,200,000 ms) reads "16 - 30 minutes".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class MinutesScale implements TimeScale {
    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> sessionDurationMinuteRanges = new ArrayList<Pair<Integer, Integer>>();

        sessionDurationMinuteRanges.add(Pair.create(3, 5));
        sessionDurationMinuteRanges.add(Pair.create(6, 15));
        sessionDurationMinuteRanges.add(Pair.create(16, 30));
        sessionDurationMinuteRanges.add(Pair.create(31, 60));
        sessionDurationMinuteRanges.add(Pair.create(61, 180));

        return sessionDurationMinuteRanges;
    }

    @Override
    public long getUnitMillis() {
        return 60000L;
    }

    @Override
    public String getSuffix() {
        return " minutes";
    }
}
