/*
 * Buckets plain percentages for TimeFormatter: a unit of 1 leaves the value as given, and " %" is
 * appended. Neighbouring buckets share their edges and formatDuration takes the first match, so 5
 * reads "0 - 5 %" and 70 reads "30 - 70 %".
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PercentScale implements TimeScale {

    @Override
    public List<Pair<Integer, Integer>> getRanges() {
        List <Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();

        result.add(Pair.create(0, 5));
        result.add(Pair.create(5, 10));
        result.add(Pair.create(10, 30));
        result.add(Pair.create(30, 70));
        result.add(Pair.create(70, 100));

        return result;
    }

    @Override
    public String getSuffix() {
        return " %";
    }

    @Override
    public long getUnitMillis() {
        return 1;
    }
}
