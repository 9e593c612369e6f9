/*
 * Maps group_t rows to GroupDBModel for the shared adapter operations and adds a lookup of child
 * groups by parent id; both row builders use the same constructor.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.List;

/**
 * Adapter for group_t; groups nest through parent_group_id.
 */
public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public GroupDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "group_t";
    }

    @Override
    public GroupDBModel createItemFromCursor(Cursor cursor) {
        return new GroupDBModel(cursor);
    }

    @Override
    public GroupDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new GroupDBModel(cursor);
    }

    /**
     * The groups directly inside the given group.
     */
    public List<GroupDBModel> getItemsListByGroupId(long groupId) {
        // There is no status filter here, so child groups deleted locally are returned too.
        return getItemList("parent_group_id=?", new String[]{String.valueOf(groupId)});
    }
}
