/*
 * Converts one row of four shortcut key strings and a double sort order between a database Cursor,
 * a ShortcutGroup and ContentValues. Every public constructor funnels into the private one, which
 * packs the four strings into one array, and toContentValues writes them back under the same
 * column names that the Cursor constructor reads.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

public class ShortcutsTrainDBModel implements DatabaseModel {

    private long mId = 0;
    private String[] mShortcuts;
    private double mOrder;

    /**
     * Because all constructors end here, mShortcuts starts as a four-element array whose entries
     * may be null.
     */
    private ShortcutsTrainDBModel(long id, String shortcut_1,
                                 String shortcut_2, String shortcut_3, String shortcut_4, double order) {
        mId = id;
        mShortcuts = new String[]{shortcut_1, shortcut_2, shortcut_3, shortcut_4};
        mOrder = order;
    }

    public ShortcutsTrainDBModel(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("shortcut_1")),
                cursor.getString(cursor.getColumnIndex("shortcut_2")),
                cursor.getString(cursor.getColumnIndex("shortcut_3")),
                cursor.getString(cursor.getColumnIndex("shortcut_4")),
                cursor.getDouble(cursor.getColumnIndex("shortcut_order")));
    }

    public ShortcutsTrainDBModel(ShortcutGroup shortcutGroup) {
        this(shortcutGroup.getLocalId(), shortcutGroup.getKeys()[0], shortcutGroup.getKeys()[1],
                shortcutGroup.getKeys()[2], shortcutGroup.getKeys()[3], shortcutGroup.getOrder());
    }

    /**
     * Id 0 is used when no stored id is known. Only indexes 0 to 3 are read, so a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public ShortcutsTrainDBModel(String[] shortcuts, double order) {
        this(0, shortcuts[0], shortcuts[1], shortcuts[2], shortcuts[3], order);
    }

    /**
     * _id is never put, so these values carry no key.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("shortcut_1", mShortcuts[0]);
        cv.put("shortcut_2", mShortcuts[1]);
        cv.put("shortcut_3", mShortcuts[2]);
        cv.put("shortcut_4", mShortcuts[3]);
        cv.put("shortcut_order", mOrder);
        return cv;
    }

    public long getId() {
        return mId;
    }

    public String[] getShortcuts() {
        return mShortcuts;
    }

    public double getOrder() {
        return mOrder;
    }

    /**
     * Stores the caller's array without a length check, but toContentValues later reads indexes 0
     * to 3.
     */
    public void setShortcuts(String[] shortcuts) {
        mShortcuts = shortcuts;
    }

}
