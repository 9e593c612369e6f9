/*
 * Orders groups by ascending database id; comparing as Long yields -1, 0 or 1 rather than a raw
 * difference.
 */
package com.server.auditor.ssh.client.adapters.hosts;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.Comparator;

public class ByIdComparator implements Comparator<GroupDBModel> {
    @Override
    public int compare(GroupDBModel object1, GroupDBModel object2) {
        return compareById(object1, object2);
    }

    public int compareById(GroupDBModel model1, GroupDBModel model2) {
        return Long.valueOf(model1.getIdInDatabase()).compareTo(model2.getIdInDatabase());
    }
}
