/*
 * Second scale for TimeFormatter with 1000 ms units and buckets from 0 to 180 seconds. pickScale
 * uses it for anything under 180,000 ms; the division truncates, so 5,999 ms counts as 5 seconds
 * and reads "0 - 5 seconds".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class SecondsScale implements TimeScale {

    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> sessionDurationSecondRanges = new ArrayList<Pair<Integer, Integer>>();

        sessionDurationSecondRanges.add(Pair.create(0, 5));
        sessionDurationSecondRanges.add(Pair.create(6, 15));
        sessionDurationSecondRanges.add(Pair.create(16, 30));
        sessionDurationSecondRanges.add(Pair.create(31, 60));
        sessionDurationSecondRanges.add(Pair.create(61, 180));

        return sessionDurationSecondRanges;
    }

    @Override
    public long getUnitMillis() {
        return 1000L;
    }

    @Override
    public String getSuffix() {
        return " seconds";
    }
}
