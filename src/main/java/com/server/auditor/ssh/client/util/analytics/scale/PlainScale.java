/*
 * Buckets bare counts for TimeFormatter: the unit of 1 leaves the value unchanged, and
 * formatDuration turns the null suffix into an empty one. The eleven buckets cover every integer
 * from 0 to 2000, so 42 reads "26 - 50", -1 reads "< 0" and 2500 reads "> 2000".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PlainScale implements TimeScale {

    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();

        result.add(Pair.create(0, 1));
        result.add(Pair.create(2, 3));
        result.add(Pair.create(4, 5));
        result.add(Pair.create(6, 10));
        result.add(Pair.create(11, 15));
        result.add(Pair.create(16, 25));
        result.add(Pair.create(26, 50));
        result.add(Pair.create(51, 100));
        result.add(Pair.create(101, 500));
        result.add(Pair.create(501, 1000));
        result.add(Pair.create(1001, 2000));


        return result;
    }

    @Override
    public String getSuffix() {
        return null;
    }

    @Override
    public long getUnitMillis() {
        return 1;
    }
}
