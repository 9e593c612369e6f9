package com.server.auditor.ssh.client.database;

import android.database.Cursor;

import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * What the stored-data tests share: a fresh start of the app's singletons (their statics outlive one
 * test's application, as a process restart would not) and raw reads of a table through the app's
 * own content provider.
 */
public final class Store {

    private Store() {
    }

    /** Drops AdapterRegistry and SessionStorage, as a restart of the app does. */
    public static void restart() throws Exception {
        UiSupport.resetSingletons();
    }

    /** The values of one column of a table, in row id order, as stored (no decryption). */
    public static List<String> column(String table, String column, String where) {
        List<String> values = new ArrayList<>();
        Cursor cursor = AdapterRegistry.getInstance().getContentResolver().query(
                DatabaseContentProvider.getUri(table), new String[]{column}, where, null, "_id");
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    public static int count(String table) {
        return column(table, "_id", null).size();
    }
}
