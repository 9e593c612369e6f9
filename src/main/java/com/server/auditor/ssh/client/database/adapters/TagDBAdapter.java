/*
 * Maps rows of the "tags" table to TagDBModel objects through the base adapter, and reads the tag
 * titles linked to a host from a separate view.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;

public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    private static final String TABLE = "tags";
    private static final String TAG_HOST_VIEW = "title_tag_host";

    public TagDBAdapter(ContentResolver provider) {
        super(provider);
    }

    public List<String> getTagsByHostId(long hostId){
        List<String> result = new ArrayList<>();
        // The long host id is written straight into the selection, e.g. "host_id=42", so no
        // selection arguments are passed.
        Cursor cursor = mContentResolver.query(getViewContentUri(TAG_HOST_VIEW), new String[]{"title"},
                String.format("%s=%s", "host_id", hostId), null, null);
        // An empty cursor skips the loop and yields an empty list.
        if(cursor.moveToFirst()){
            do{
                result.add(cursor.getString(0));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * The tag not deleted with this title, or null.
     */
    public TagDBModel getDBItemByLabel(String label) {
        List<TagDBModel> tags = getItemList("title=? AND status!=?", new String[]{String.valueOf(label), "2"});
        // When several rows match, the first one getItemList returns wins.
        return tags.isEmpty() ? null : tags.get(0);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public TagDBModel createItemFromCursor(Cursor cursor) {
        return new TagDBModel(cursor);
    }

    @Override
    public TagDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // External references get no extra handling; rows are built the same way as
        // createItemFromCursor.
        return new TagDBModel(cursor);
    }
}
