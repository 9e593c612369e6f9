/*
 * Orders snippets by id as a raw Comparator; compare casts both arguments, so anything that is not
 * a SnippetItem throws ClassCastException.
 */
package com.server.auditor.ssh.client.snippets.list;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class SnippetDateComparator implements Comparator{

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((SnippetItem)o1, (SnippetItem)o2);
    }

    // Higher ids (newer snippets) come first.
    public int compareByDate(SnippetItem o1, SnippetItem o2) {
        // The arguments are swapped to sort in descending order: ids 7 and 3 put 7 first.
        return Long.valueOf(o2.getId()).compareTo(o1.getId());
    }
}
