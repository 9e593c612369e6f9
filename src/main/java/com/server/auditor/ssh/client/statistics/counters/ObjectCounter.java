/*
 * Defines one statistic for the reporter to send: a fixed event label and a count recomputed on
 * every call.
 */
package com.server.auditor.ssh.client.statistics.counters;

public interface ObjectCounter {
    String getLabel();
    long getCount();
}
