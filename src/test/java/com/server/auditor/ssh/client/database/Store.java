/*
 * Helpers for the database tests. restart drops the app singletons, and startMainScreen launches
 * the main activity and lets the work it posted run. column reads a table's raw values through
 * DatabaseContentProvider via the registry's content resolver, bypassing the adapters. Callers
 * restart before starting the screen or fetching AdapterRegistry, so both see fresh instances.
 */
package com.server.auditor.ssh.client.database;

import android.database.Cursor;
import android.os.Looper;
import android.widget.AbsListView;

import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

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

    /** Starts the main screen (the hosts list) as the launcher does. */
    public static SshNavigationDrawerActivity startMainScreen() {
        // The services are bound before the activity is built and driven through create, start and
        // resume by setup().
        AppHost.bindServices();
        SshNavigationDrawerActivity activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        // Advancing the clock by one second runs tasks posted with short delays; the second idle
        // runs whatever those tasks posted for now.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The items the hosts list of a freshly started main screen shows. */
    public static List<Object> hostsScreenItems() {
        SshNavigationDrawerActivity activity = startMainScreen();
        AbsListView grid = (AbsListView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getView().findViewById(R.id.gridView);
        List<Object> items = new ArrayList<>();
        // Every position up to getCount is read, so the result is in display order and holds
        // whatever the adapter returns for each row.
        for (int position = 0; position < grid.getCount(); position++) {
            items.add(grid.getAdapter().getItem(position));
        }
        return items;
    }

    /** The values of one column of a table, in row id order, as stored (no decryption). */
    public static List<String> column(String table, String column, String where) {
        List<String> values = new ArrayList<>();
        // Sorted by _id; a null where clause reads every row.
        Cursor cursor = AdapterRegistry.getInstance().getContentResolver().query(
                DatabaseContentProvider.getUri(table), new String[]{column}, where, null, "_id");
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    public static int count(String table) {
        // Counts rows by reading only the _id column.
        return column(table, "_id", null).size();
    }
}
