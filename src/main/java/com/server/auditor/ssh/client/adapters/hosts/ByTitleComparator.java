/*
 * Orders groups by title ignoring case, so "alpha" and "Alpha" compare equal; every title must be
 * non-null or compareToIgnoreCase throws.
 */
package com.server.auditor.ssh.client.adapters.hosts;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class ByTitleComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel object1, GroupDBModel object2) {
        return compareByTitle(object1, object2);
    }

    public int compareByTitle(GroupDBModel model1, GroupDBModel model2) {
        return model1.getTitle().compareToIgnoreCase(model2.getTitle());
    }
}
