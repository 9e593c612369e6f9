/*
 * Maps tag_host link rows to TagHostDBModel and adds a lookup of a single link by a selection the
 * caller builds.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;

import java.util.List;

/**
 * Adapter for tag_host, the links between tags and hosts.
 */
public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public TagHostDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "tag_host";
    }

    @Override
    public TagHostDBModel createItemFromCursor(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    @Override
    public TagHostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new TagHostDBModel(cursor);
    }

    /**
     * The first link matching the selection, or null.
     */
    public TagHostDBModel getItem(String selection) {
        // The selection is passed with no arguments, so its values must be written into the
        // string, and the whole match list is read even though only the first is kept.
        List<TagHostDBModel> items = getItemList(selection);
        return items.isEmpty() ? null : items.get(0);
    }
}
