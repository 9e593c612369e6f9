/*
 * Helpers for tests that drive the main activity's list screens. Every action ends with idle(), so
 * the next lookup sees the updated views. Rows are found by testing adapter items and turned into
 * child views by subtracting the first visible position. Long presses open a contextual action
 * mode whose menu is read by reflection from BaseSelectionFragment.
 */
package com.server.auditor.ssh.client.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseSelectionFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of the list screens and pickers share beside MainScreen: taps and long presses on the rows of a
 * sticky-header grid or list (positions count header rows), the contextual bar a long press opens, texts of views.
 */
public final class Screens {

    private Screens() {
    }

    public static void idle() {
        // Running tasks due within one second, then what they posted for now, lets delayed and
        // chained posts finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment current(SshNavigationDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static void click(View view) {
        // performClick returns false when no click listener handled the tap, which fails the test.
        assertTrue(view.performClick());
        idle();
    }

    /** The grid position (headers counted) of the first adapter item the test accepts. */
    public static int gridPosition(AbsListView grid, Predicate<Object> which) {
        // Idles first so the adapter reflects updates that are still posted. Null items are
        // skipped, and no match fails with the row count.
        idle();
        for (int position = 0; position < grid.getCount(); position++) {
            Object item = grid.getAdapter().getItem(position);
            if (item != null && which.test(item)) {
                return position;
            }
        }
        throw new AssertionError("no such item in " + grid.getCount() + " rows");
    }

    /** The row view of that item. */
    public static View row(AbsListView grid, Predicate<Object> which) {
        // Children exist only for laid-out rows, so the index is relative to the first visible
        // position; a row off screen gives null.
        return grid.getChildAt(gridPosition(grid, which) - grid.getFirstVisiblePosition());
    }

    /** The text of the view found by following the ids down from root. */
    public static String text(View root, int... path) {
        for (int id : path) {
            // Each id is looked up under the view found for the previous one, and the last view
            // must be a TextView or the cast fails.
            root = root.findViewById(id);
        }
        return ((TextView) root).getText().toString();
    }

    public static void clickGrid(AbsListView grid, Predicate<Object> which) {
        int position = gridPosition(grid, which);
        // Goes through performItemClick with the row's view, position and id, so the grid's
        // item-click listener runs.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                grid.getAdapter().getItemId(position));
        idle();
    }

    public static void longClickGrid(AbsListView grid, Predicate<Object> which) {
        int position = gridPosition(grid, which);
        // Calls the grid's long-click listener directly, with the arguments a long press would
        // pass; a grid without one throws.
        grid.getOnItemLongClickListener().onItemLongClick(grid,
                grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getAdapter().getItemId(position));
        idle();
    }

    /** The menu of the contextual bar that a long press opened on a list screen. */
    public static Menu actionMenu(Fragment list) throws Exception {
        // The field is read on BaseSelectionFragment itself, so this works for any subclass. With
        // no contextual bar open the field is null and getMenu throws.
        Field field = BaseSelectionFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return ((ActionMode) field.get(list)).getMenu();
    }

    /** Chooses an item of that bar. */
    public static void actionItem(Fragment list, int itemId) throws Exception {
        Menu menu = actionMenu(list);
        // The item must be visible and handled, otherwise the test fails before idling.
        assertTrue(menu.findItem(itemId).isVisible());
        assertTrue(menu.performIdentifierAction(itemId, 0));
        idle();
    }

    /** How many items the list screen shown holds (the grid adds header rows). */
    public static int items(SshNavigationDrawerActivity activity) {
        // Reads BaseSelectionFragment's adapter; the screen shown must be such a fragment or the
        // cast fails.
        return ((BaseSelectionFragment) current(activity)).getAdapter().getCount();
    }

    public static AbsListView grid(SshNavigationDrawerActivity activity) {
        return (AbsListView) current(activity).getView().findViewById(R.id.gridView);
    }
}
