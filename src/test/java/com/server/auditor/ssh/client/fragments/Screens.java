package com.server.auditor.ssh.client.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.support.v7.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.containers.BaseSelectionFragment;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen the way a user does, for the list and editor tests. */
public final class Screens {

    public static final String SSH_HOST = prop("ssh.host");
    public static final int SSH_PORT = Integer.parseInt(prop("ssh.port"));
    public static final String SSH_USER = prop("ssh.user");
    public static final String SSH_PASSWORD = prop("ssh.password");

    private Screens() {
    }

    private static String prop(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            throw new IllegalStateException("system property " + name + " is not set (see pom surefire config)");
        }
        return value;
    }

    public static SshNavigationDrawerActivity start() {
        AppHost.bindServices();
        SshNavigationDrawerActivity activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Fragment current(SshNavigationDrawerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the drawer row whose title is titleRes and lets the drawer close. */
    public static Fragment openDrawerItem(SshNavigationDrawerActivity activity, int titleRes) {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle();
        StickyListHeadersListView drawer = (StickyListHeadersListView) activity.findViewById(R.id.left_drawer_list);
        ListView list = drawer.getWrappedList();
        for (int position = 0; position < list.getCount(); position++) {
            Object item = list.getItemAtPosition(position);
            if (item instanceof TitleIconProvider && ((TitleIconProvider) item).getTitleRes() == titleRes) {
                list.performItemClick(list, position, list.getItemIdAtPosition(position));
                // The drawer starts its closing slide; the settle ends as a finished swipe would.
                drawerLayout.closeDrawer(GravityCompat.START, false);
                idle();
                return current(activity);
            }
        }
        throw new AssertionError("no drawer entry " + activity.getString(titleRes));
    }

    public static void clickMenu(SshNavigationDrawerActivity activity, int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        idle();
    }

    public static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** The grid position (headers counted) of the first adapter item the test accepts. */
    public static int gridPosition(AbsListView grid, Predicate<Object> which) {
        idle();
        for (int position = 0; position < grid.getCount(); position++) {
            Object item = grid.getAdapter().getItem(position);
            if (item != null && which.test(item)) {
                return position;
            }
        }
        throw new AssertionError("no such item in " + grid.getCount() + " rows");
    }

    public static void clickGrid(AbsListView grid, Predicate<Object> which) {
        int position = gridPosition(grid, which);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                grid.getAdapter().getItemId(position));
        idle();
    }

    public static void longClickGrid(AbsListView grid, Predicate<Object> which) {
        int position = gridPosition(grid, which);
        grid.getOnItemLongClickListener().onItemLongClick(grid,
                grid.getChildAt(position - grid.getFirstVisiblePosition()), position, grid.getAdapter().getItemId(position));
        idle();
    }

    /** Chooses an item of the contextual bar that a long press opened on a list screen. */
    public static void actionItem(Fragment list, int itemId) throws Exception {
        Field field = BaseSelectionFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list);
        assertTrue(mode.getMenu().findItem(itemId).isVisible());
        assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    public static AbsListView grid(SshNavigationDrawerActivity activity) {
        return (AbsListView) current(activity).getView().findViewById(R.id.gridView);
    }

    /** Stores an SSH host for the test sshd as the host editor does and returns its local id. */
    public static long saveSshHost(String title) {
        SshProperties ssh = new SshProperties(SSH_PORT, null, null, null,
                new Identity(SSH_USER, SSH_PASSWORD, null, false));
        Host host = new Host(SSH_HOST, title, ssh);
        return new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(host);
    }

    /** Runs the main looper until the condition holds or the deadline passes. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
