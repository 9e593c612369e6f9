/*
 * Maps shortcut_trains rows to ShortcutsTrainDBModel, lists them sorted by shortcut_order through
 * the base getItemList, and reads the smallest order value.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * Adapter for shortcut_trains; rows are listed by their order value.
 */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public ShortcutsTrainDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "shortcut_trains";
    }

    @Override
    protected String getSortOrder() {
        // SQL sorts ascending by default, so getItemList returns the lowest order first; count
        // queries ignore this order.
        return "shortcut_order";
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursor(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    @Override
    public ShortcutsTrainDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new ShortcutsTrainDBModel(cursor);
    }

    /**
     * The lowest order value, or 0 when there are no rows.
     */
    public double getMinOrder() {
        double minOrder = 0;
        Cursor cursor = mContentResolver.query(getContentUri(), new String[]{"min(shortcut_order)"}, null, null, null);
        if (cursor != null) {
            // The aggregate min on an empty table still returns one row whose value is NULL, so
            // the isNull check keeps the 0 default.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                minOrder = cursor.getDouble(0);
            }
            cursor.close();
        }
        return minOrder;
    }
}
