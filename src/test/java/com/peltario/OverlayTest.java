/*
 * Robolectric test that centres a 200x100 button in a white frame and shows a circle-target
 * overlay with a text view as content and an expand enter animation. It then checks the overlay's
 * place in the layout, the drawn pixels outside and inside the circle, and that a tap outside
 * removes the overlay. Native graphics mode gives the pixel reads real rendering.
 */
package com.peltario;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltario.animation.ExpandAnimator;
import com.peltario.circle.CircleShape;
import com.peltario.shape.OverlayBuilder;
import com.peltario.shape.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * An overlay built with OverlayBuilder dims the screen around a circle over the target
 * view, shows the content beside it and goes away on a tap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    @Test
    public void spotlightAroundTargetWithContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        parent.setBackgroundColor(Color.WHITE);
        Button target = new Button(activity);
        parent.addView(target, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        activity.setContentView(parent);
        // Runs pending layout so the target has a size and position before the overlay measures
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        new OverlayBuilder(parent)
                .setTarget(target, new CircleShape(), false)
                .setEnterAnimator(new ExpandAnimator())
                .setContentFactory(new ViewFactory() {
                    @Override
                    public View createView(Context context, OverlayBuilder builder, ViewGroup parent) {
                        TextView text = new TextView(context);
                        text.setText("Tap here to connect");
                        return text;
                    }
                })
                .show();
        // Advances the main looper's clock by a second so the enter animation has finished before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // show adds the overlay as a second child of the frame, after the button.
        assertEquals(2, parent.getChildCount());
        ViewGroup overlay = (ViewGroup) parent.getChildAt(1);
        // The first child of the overlay's first child ends at full opacity once the animation has
        // run.
        assertEquals(1f, ((ViewGroup) overlay.getChildAt(0)).getChildAt(0).getAlpha(), 0f);

        Bitmap bitmap = Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));
        // White under the dim layer reads as this opaque grey; pixel (2, 2) is a corner far from
        // the circle.
        int scrimOverWhite = 0xff333333;
        assertEquals(scrimOverWhite, bitmap.getPixel(2, 2));
        int[] xy = new int[2];
        target.getLocationInWindow(xy);
        // The offsets are half of 200 and 100, so this is the button's centre in window
        // coordinates, inside the circle, where the dim layer must not reach.
        assertNotEquals(scrimOverWhite, bitmap.getPixel(xy[0] + 100, xy[1] + 50));

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at the corner is treated as a tap outside the target; once the looper
        // runs, the overlay has been removed.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, parent.getChildCount());
    }
}
