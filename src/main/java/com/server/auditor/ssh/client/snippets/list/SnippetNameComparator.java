/*
 * Orders snippets alphabetically by display title, ignoring case, as a raw Comparator that casts
 * both arguments to SnippetItem.
 */
package com.server.auditor.ssh.client.snippets.list;

import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.Comparator;

public class SnippetNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareByName((SnippetItem)o1, (SnippetItem)o2);
    }

    public int compareByName(SnippetItem o1, SnippetItem o2) {
        // A null title on either side throws NullPointerException.
        return o1.getDisplayTitle().compareToIgnoreCase(o2.getDisplayTitle());
    }
}
