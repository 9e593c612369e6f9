/*
 * Static helpers for the screen tests, all of which drive Robolectric's paused main looper by
 * hand. Each helper idles the looper after acting, so posted work runs before the caller asserts.
 * resetSingletons must run before a test first uses the registry or the storage. await and
 * awaitFinish poll a condition, while tapFab and tapPopupRow find their target by walking a view
 * tree.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests of keys, settings and the other screens share: a fresh start of the app's singletons (they live in
 * statics, which outlive one test's application), waiting for background work while the main looper runs, and a tap on
 * a row of the popup window (popup menu or dropdown) that is showing.
 */
public final class UiSupport {

    private UiSupport() {
    }

    /**
     * Sets the private static field named instance to null in both classes by reflection; a class
     * without that field makes getDeclaredField throw NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{AdapterRegistry.class, SessionStorage.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds, failing after the given time. */
    public static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock, while idleFor moves only the looper's own clock, so
        // both kinds of time advance in each round.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Runs the main looper for 20 ms of looper time, delivering posted and delayed
            // messages, before testing the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition that turns true in the last round still
            // passes; with 1000 ms the loop gives up after about 50 rounds of 20 ms sleep.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // The real sleep lets background threads make progress between rounds.
            Thread.sleep(20);
        }
    }

    public static void awaitFinish(final Activity activity, long millis) throws Exception {
        await(activity.getClass().getSimpleName() + " to finish", millis, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turns true as soon as finish is called, before the activity is
                // destroyed.
                return activity.isFinishing();
            }
        });
    }

    /** Taps the button of the floating action menu that carries the given label. */
    public static void tapFab(View root, String label) {
        // Walks the tree depth-first and clicks every floating action button whose label matches,
        // not just the first; a tree with no match is left untouched.
        if (root instanceof com.github.clans.fab.FloatingActionButton
                && label.equals(((com.github.clans.fab.FloatingActionButton) root).getLabelText())) {
            root.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapFab(((ViewGroup) root).getChildAt(i), label);
            }
        }
    }

    /** Taps the row with the given text in the list of the window shown last (a popup menu's list). */
    public static void tapPopupRow(String text) throws Exception {
        // Idles first so a popup opened by the previous step is attached before the windows are
        // listed.
        shadowOf(Looper.getMainLooper()).idle();
        // The hidden mViews list is read by reflection, and its last root is taken as the window
        // shown last.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(instance);
        AdapterView<?> list = findList((View) roots.get(roots.size() - 1));
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A menu row's item is the menu item, whose text is its title
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                // getView builds a fresh row view for the click, and the listener gets the
                // position and id that a real tap would give.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // fail throws AssertionError, naming the text that had no row.
        fail("no popup row " + text);
    }

    /**
     * Depth-first search that returns the first AdapterView, the view itself included, or null
     * when the tree has none.
     */
    private static AdapterView<?> findList(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
