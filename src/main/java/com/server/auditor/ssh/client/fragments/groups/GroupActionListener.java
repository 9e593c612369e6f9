/*
 * Handles edit and delete requests for groups by loading GroupDBModel rows from the group database
 * adapter and passing them to the abstract handleGroup and handleGroups. The connection-related
 * callbacks do nothing here.
 */
package com.server.auditor.ssh.client.fragments.groups;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupActionListener implements ConnectionActionListener {

    @Override
    public void onEdit(long localId) {
        GroupDBAdapter groupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
        // The looked-up model is passed on unchecked, so a missing id reaches handleGroup as
        // whatever the adapter returns.
        GroupDBModel item = groupDBAdapter.getItemByLocalId(localId);
        handleGroup(item);
    }

    @Override
    public void onDelete(long[] ids) {
        List<GroupDBModel> list = new ArrayList<>();
        Long parent = null;
        // Ids of zero or below are skipped, which drops the -1 placeholders in mixed host and
        // group deletes. parent takes the first non-null parent id among the loaded groups. For
        // example, ids [-1, 12, 15], where 12 is at the root and 15 sits under group 4, give
        // parent 4.
        for (long id : ids) {
            if(id > 0){
                GroupDBModel item = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(id);
                list.add(item);
                parent = parent == null ? item.getParentGroupId() : parent;
            }
        }
        // handleGroups is not called when no valid id was given.
        if (list.size() > 0) {
            handleGroups(list, parent);
        }
    }

    @Override
    public void editConnection(Connection connection) {
    }

    @Override
    public void onConnect(Connection connection) {
    }

    @Override
    public void onReplicate(Connection connection) {
    }

    @Override
    public void onConnectionSelected(Connection c, long id) {
    }

    public abstract void handleGroup(GroupDBModel group);

    public abstract void handleGroups(List<GroupDBModel> groups, Long parentId);
}
