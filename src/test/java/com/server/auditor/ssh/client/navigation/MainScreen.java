/*
 * Wraps one SshNavigationDrawerActivity built by Robolectric with the given intent. Its helpers
 * tap the toolbar, drawer, list rows, menus and floating buttons. Every action ends with frames(),
 * which advances the main looper's clock and draws the window so that animations and posted work
 * finish before a test asserts. Tests call freshProcess() before start() so that the app's
 * singletons bind to the current Application. The row helpers look up the current content fragment
 * on every call, so they follow whichever screen is shown.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.fragments.containers.BaseSelectionFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.holders.ListItemViews;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen as a user does: starts it, opens the drawer, picks entries, runs frames. */
public final class MainScreen {

    /**
     * Kept so that tests can pause, stop, destroy or hand new intents to the activity.
     */
    public final ActivityController<SshNavigationDrawerActivity> controller;
    public final SshNavigationDrawerActivity activity;

    /**
     * intent may be null, which is what start() passes.
     */
    private MainScreen(Intent intent) {
        // Services are bound before the activity is built and set up.
        AppHost.bindServices();
        controller = Robolectric.buildActivity(SshNavigationDrawerActivity.class, intent).setup();
        activity = controller.get();
        // Runs frames once so that the first screen and drawer are settled before a test looks at
        // them.
        frames();
    }

    /**
     * Robolectric keeps static fields from one test to the next while each test gets a new Application and data
     * folder: a test calls this first, so the app's process-wide singletons bind to its Application, as in a new
     * process.
     */
    public static void freshProcess() {
        // Names are relative to the app's package. Each class must declare a static field named
        // "instance".
        String[] singletons = {"app.AdapterRegistry", "app.SessionStorage", "session.SessionManager",
                "binary.BinaryPathProvider"};
        for (String name : singletons) {
            try {
                Field field = Class.forName("com.server.auditor.ssh.client." + name).getDeclaredField("instance");
                field.setAccessible(true);
                // A null target sets the static field, and the null value clears it.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                // A renamed class or field fails the test at once instead of leaving a stale
                // singleton.
                throw new AssertionError(e);
            }
        }
    }

    public static MainScreen start() {
        return new MainScreen(null);
    }

    public static MainScreen start(Intent intent) {
        return new MainScreen(intent);
    }

    /**
     * Runs about half a second of frames: the clock advances 16 ms at a time and the window is drawn, since the
     * drawer's slide moves on in computeScroll(), which only a draw calls.
     */
    public void frames() {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor view can be 0 by 0, and createBitmap rejects a zero size, so
        // each side is at least 1.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        // 40 steps of 16 ms advance the clock 640 ms, enough for the drawer to slide fully open or
        // closed.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // Runs whatever is due at the final clock time, including work posted by the last draw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a new intent to the running screen the way Android does: paused, onNewIntent, resumed. */
    public void deliver(Intent intent) {
        // An intent handed over without the pause and resume would skip the lifecycle steps
        // Android runs around onNewIntent.
        controller.pause().newIntent(intent).resume();
        frames();
    }

    public Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public DrawerLayout drawer() {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    /** Taps the toolbar's navigation button (drawer icon at the root, back arrow when stacked). */
    public void tapNavigation() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The first ImageButton among the toolbar's children is taken as the navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
                frames();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Opens the drawer and taps the entry with this title; the screen switches once the drawer has closed. */
    public void openFromDrawer(int titleRes) {
        // Outside the root screen, the same tap goes back instead of opening the drawer, so the
        // entry search below can then fail.
        tapNavigation();
        ListView list = drawerList();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TitleIconProvider && ((TitleIconProvider) item).getTitleRes() == titleRes) {
                // No row view is passed; the list's item click listener gets the position and id.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                frames();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + activity.getString(titleRes));
    }

    /** The grid of the list screen shown, or its list where the screen shows its rows as a list. */
    public AbsListView grid() {
        View root = content().getView();
        ViewFlipper flipper = (ViewFlipper) root.findViewById(R.id.view_mode_flipper);
        // The flipper's current child holds a listView only in list mode. The sticky-headers list
        // is unwrapped to its inner ListView, and otherwise the gridView is used.
        if (flipper != null && flipper.getCurrentView().findViewById(R.id.listView) != null) {
            return ((StickyListHeadersListView) flipper.getCurrentView().findViewById(R.id.listView)).getWrappedList();
        }
        return (AbsListView) root.findViewById(R.id.gridView);
    }

    /** The row views the grid shows, top to bottom (a list's rows come wrapped with their headers). */
    private List<View> rowViews() {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            View child = grid().getChildAt(i);
            // List children may be WrapperViews bundling a header with the row. Children without a
            // ListItemViews tag, such as headers alone, are skipped.
            View item = child instanceof WrapperView ? ((WrapperView) child).getItem() : child;
            if (item.getTag() instanceof ListItemViews) {
                // The child itself is kept, not the unwrapped item, because getPositionForView
                // needs a direct child of the grid.
                rows.add(child);
            }
        }
        return rows;
    }

    private static String name(View row) {
        View item = row instanceof WrapperView ? ((WrapperView) row).getItem() : row;
        return ((ListItemViews) item.getTag()).name.getText().toString();
    }

    /** The names on the grid's rows, top to bottom. */
    public List<String> rows() {
        // Frames run first so that the grid has laid out the rows it shows.
        frames();
        List<String> names = new ArrayList<>();
        for (View row : rowViews()) {
            names.add(name(row));
        }
        return names;
    }

    public View row(String name) {
        for (View row : rowViews()) {
            if (name.equals(name(row))) {
                return row;
            }
        }
        // The failure message lists the names currently shown.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    public void tap(String name) {
        View row = row(name);
        int position = grid().getPositionForView(row);
        grid().performItemClick(row, position, grid().getItemIdAtPosition(position));
        frames();
    }

    /** A long press: what AbsListView does is hand the row to its long-click listener. */
    public void longPress(String name) {
        View row = row(name);
        int position = grid().getPositionForView(row);
        // The long-click listener is called directly with the row, position and id. It throws if
        // the grid has no listener.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), row, position, grid().getItemIdAtPosition(position));
        frames();
    }

    /** Chooses an item of the toolbar's menu, or of the action bar a selection shows. */
    public void menu(int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // An item missing from the toolbar is looked for in the selection's action mode. That mode
        // is read from the content fragment's actionMode field, so a selection must already be
        // active, for example after longPress.
        if (menu.findItem(itemId) == null) {
            try {
                Field mode = BaseSelectionFragment.class.getDeclaredField("actionMode");
                mode.setAccessible(true);
                menu = ((ActionMode) mode.get(content())).getMenu();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // performIdentifierAction returns false when no handler took the item, which fails the
        // test here.
        if (!menu.performIdentifierAction(itemId, 0)) {
            // The resource entry name makes the failure readable instead of a raw id.
            throw new AssertionError("menu item not handled: " + activity.getResources().getResourceEntryName(itemId));
        }
        frames();
    }

    /** Taps the button of the floating action menu with this label. */
    public void fab(int labelRes) {
        UiSupport.tapFab(activity.findViewById(R.id.floating_action_menu), activity.getString(labelRes));
        frames();
    }

    /** The text field of the screen shown. */
    public EditText field(int id) {
        // Looks in the current content fragment only, so ids in the drawer or toolbar are not
        // found.
        return (EditText) content().getView().findViewById(id);
    }

    public void type(int id, String text) {
        // Only sets the text; no frames run, so callers act next to have it used.
        field(id).setText(text);
    }

    public ListView drawerList() {
        // The drawer is a sticky-headers list; its inner ListView is returned for positions and
        // item clicks.
        return ((StickyListHeadersListView) activity.findViewById(R.id.left_drawer_list)).getWrappedList();
    }
}
