/*
 * Builds the suggestion list and picks the most used hosts from the stored hosts and their usage
 * history. The constructor counts history entries per local id and lists every stored host as a
 * suggestion. It then adds each history entry without a local id that matches no suggestion so
 * far. The counts are sorted highest first and mapped back to stored hosts to give at most three
 * top hosts; both results are computed once in the constructor.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionItemFactory;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class SuggestionsBuilder {

    private final List<ConnectionListItem> suggestions = new ArrayList<>();
    private final List<Host> topHosts;

    public SuggestionsBuilder(List<Host> hosts, List<UsedHost> usedHosts) {
        // Keys are host local ids; values are the number of history entries naming each id.
        Map<Long, Integer> useMap = new HashMap<>();
        List<UsedHost> usedHostsWithoutId = countHostUsage(usedHosts, useMap);
        suggestions.clear();
        // Every stored host becomes a suggestion, whether it was used or not.
        suggestions.addAll(ConnectionItemFactory.createItems(hosts, R.string.suggestions));

        for (UsedHost host : usedHostsWithoutId) {
            // Matching goes through isSameConnection, so two id-less history entries for the same
            // connection add a single item.
            if (!containsHost(suggestions, host)) {
                suggestions.add(ConnectionItemFactory.createUsedHostItem(host, R.string.suggestions));
            }
        }

        topHosts = topHostsByUse(hosts, useMap);
    }

    // Returns the entries ordered by value, highest first
    private <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        // Sorts ascending and then reverses; because the sort is stable, entries with equal values
        // also come out reversed. For example {1=2, 5=4, 7=1} comes out as 5, 1, 7.
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1,
                               Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });
        Collections.reverse(list);

        // A LinkedHashMap keeps the sorted order for callers that iterate its keys.
        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @NonNull
    public List<ConnectionListItem> getSuggestions() {
        return suggestions;
    }

    public List<Host> getTopHosts() {
        return topHosts;
    }

    private boolean containsHost(List<ConnectionListItem> hostSections, UsedHost usedHost) {
        boolean contains = false;
        for (ConnectionListItem hostSection : hostSections) {
            if (usedHost.isSameConnection(hostSection.getConnection())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    @NonNull
    private List<Host> topHostsByUse(List<Host> hosts, Map<Long, Integer> useMap) {
        Map<Long, Integer> sortedMap = sortByValue(useMap);
        List<Host> topHosts = new ArrayList<>();
        outer:
        for (Long id : sortedMap.keySet()) {
            for (Host connection : hosts) {
                if (connection.getLocalId().equals(id)) {
                    topHosts.add(connection);
                    // Reaching three hosts ends both loops.
                    if (topHosts.size() >= 3) {
                        break outer;
                    }
                }
            }
        }
        return topHosts;
    }

    @NonNull
    private List<UsedHost> countHostUsage(List<UsedHost> usedHosts, Map<Long, Integer> useMap) {
        List<UsedHost> usedHostsWithoutId = new ArrayList<>();
        for (UsedHost host : usedHosts) {
            // For example, entries with ids 3, 3 and 8 plus one with no id give counts {3=2, 8=1}
            // and return only the id-less entry.
            if (host.getLocalId() != null) {
                if (useMap.containsKey(host.getLocalId())) {
                    useMap.put(host.getLocalId(), useMap.get(host.getLocalId()) + 1);
                } else {
                    useMap.put(host.getLocalId(), 1);
                }
            } else {
                usedHostsWithoutId.add(host);
            }
        }
        return usedHostsWithoutId;
    }

}
