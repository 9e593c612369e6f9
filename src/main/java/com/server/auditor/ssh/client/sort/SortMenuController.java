/*
 * Keeps the chosen sort order in the default shared preferences under a caller-supplied key and
 * marks the matching item as checked in the sort menu. Whenever the order is changed through
 * setSortType, the listener is notified. ByName applies when nothing has been stored yet.
 */
package com.server.auditor.ssh.client.sort;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.server.auditor.ssh.client.R;

public class SortMenuController {

    public static final SortType defaultSortType = SortType.ByName;

    private SharedPreferences preferences;
    private String prefKey;
    private OnSortChangedListener listener;

    public SortMenuController(Context context, String prefKey, OnSortChangedListener listener) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefKey = prefKey;
        this.listener = listener;
    }

    public void inflateSortMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.sort_menu, menu);
        markCheckedSortType(menu);
    }

    public void markCheckedSortType(Menu menu) {
        // The value is stored as the enum constant's name, and ByName is used when the key is
        // absent.
        SortType sortType = SortType.valueOf(preferences.getString(prefKey, defaultSortType.name()));
        int menuItemResId = 0;
        switch (sortType) {
            case ByDate:
                menuItemResId = R.id.sort_type_by_date;
                break;
            case ByName:
                menuItemResId = R.id.sort_type_by_name;
                break;
        }
        menu.findItem(menuItemResId).setChecked(true);
    }

    public boolean onSortItemSelected(MenuItem item) {
        // Returning false for other item ids lets the caller handle menu items this controller
        // does not own.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.sort_type_by_name:
                item.setChecked(true);
                setSortType(SortType.ByName);
                break;
            case R.id.sort_type_by_date:
                item.setChecked(true);
                setSortType(SortType.ByDate);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public void setSortType(SortType type) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // onSortChanged already reads the new value.
        preferences.edit().putString(prefKey, type.name()).apply();
        listener.onSortChanged();
    }

    public interface OnSortChangedListener {
        void onSortChanged();
    }
}
