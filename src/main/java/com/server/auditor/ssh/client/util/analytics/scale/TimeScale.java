/*
 * Describes a bucketing scale: ordered inclusive value ranges, milliseconds per unit, and a
 * display suffix.
 */
package com.server.auditor.ssh.client.util.analytics.scale;

import android.support.v4.util.Pair;

import java.util.List;

public interface TimeScale {
    List<Pair<Integer, Integer>> getRanges();
    long getUnitMillis();
    String getSuffix();
}
