package com.server.auditor.ssh.client.navigation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen as a user does: starts it, opens the drawer, picks entries, runs frames. */
public final class MainScreen {

    public final ActivityController<SshNavigationDrawerActivity> controller;
    public final SshNavigationDrawerActivity activity;

    private MainScreen(Intent intent) {
        freshProcess();
        AppHost.bindServices();
        controller = Robolectric.buildActivity(SshNavigationDrawerActivity.class, intent).setup();
        activity = controller.get();
        frames();
    }

    /**
     * Robolectric keeps static fields from one test to the next while each test gets a new Application and data
     * folder: the app's process-wide singletons are dropped so they bind to this test's Application, as in a new
     * process.
     */
    public static void freshProcess() {
        String[] singletons = {"app.AdapterRegistry", "app.SessionStorage", "session.SessionManager",
                "binary.BinaryPathProvider"};
        for (String name : singletons) {
            try {
                Field field = Class.forName("com.server.auditor.ssh.client." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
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
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a new intent to the running screen the way Android does: paused, onNewIntent, resumed. */
    public void deliver(Intent intent) {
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
        tapNavigation();
        ListView list = drawerList();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof TitleIconProvider && ((TitleIconProvider) item).getTitleRes() == titleRes) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                frames();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + activity.getString(titleRes));
    }

    public ListView drawerList() {
        return ((StickyListHeadersListView) activity.findViewById(R.id.left_drawer_list)).getWrappedList();
    }
}
