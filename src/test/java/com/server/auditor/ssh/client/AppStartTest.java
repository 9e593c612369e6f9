/*
 * Smoke test of app start-up. It checks that the application object is the app's own class and
 * registers the bound service. It then resolves the launcher activity from the package manager,
 * runs it through its lifecycle and writes a PNG of its drawn window. A failure at any step fails
 * the test.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.server.auditor.ssh.client.app.TermiusApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity through the real Application class, runs the main
 * looper and saves the window as target/screenshots/start.png (README: "Start the app").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherActivityStartsAndDrawsItsWindow() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Robolectric builds the application from the manifest; this confirms that the app's own
        // Application subclass is in use.
        assertTrue(application instanceof TermiusApplication);
        // Done before the launch so that an activity binding the storage service on start gets a
        // real binder.
        AppHost.bindServices();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertNotNull(launch);

        // The launcher is known only by name, so its class is loaded by reflection and narrowed to
        // Activity; a non-activity class would throw ClassCastException.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = controller.get().getWindow().getDecorView();
        // A zero size would mean the window was never laid out, and createBitmap would throw.
        assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, so the file lands under the test run's working directory; mkdirs
        // creates the folders if they are missing.
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // PNG is lossless, so quality 100 changes nothing; a non-empty file shows that compress
        // wrote the image.
        assertTrue(out.length() > 0);
    }
}
