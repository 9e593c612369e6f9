/*
 * Maps the "local_config" table to LocalConfigDBModel for the generic base adapter. Both cursor
 * factories build the model with the same constructor, so reading with external references loads
 * nothing extra.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;

public class LocalConfigDBAdapter extends DbAdapterAbstract<LocalConfigDBModel> {

    public LocalConfigDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "local_config";
    }

    @Override
    public LocalConfigDBModel createItemFromCursor(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }

    @Override
    public LocalConfigDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new LocalConfigDBModel(cursor);
    }
}
