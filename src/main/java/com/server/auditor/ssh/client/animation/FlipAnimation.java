/*
 * Rotates a view about its vertical axis over 700 ms and swaps which of two views is visible
 * half-way, so one view seems to flip into the other. initialize records the view's center and
 * creates the Camera, and applyTransformation uses both on every frame. Each frame's Y rotation is
 * turned into the transformation matrix and shifted so that it pivots on that center. swapViews
 * exchanges the two views and stops the angle being negated, so the same instance can play the
 * flip back.
 */
package com.server.auditor.ssh.client.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    private Camera camera;

    private View fromView;
    private View toView;

    private float centerX;
    private float centerY;

    private boolean frontFacing = true;

    public FlipAnimation(View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;

        setDuration(700);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void swapViews() {
        frontFacing = false;
        View tmp = toView;
        toView = fromView;
        fromView = tmp;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before the float conversion, so an odd width of 101 gives a
        // center of 50, not 50.5.
        centerX = width / 2;
        centerY = height / 2;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Radians of a half turn, converted back to degrees.
        float degrees = (float) (interpolatedTime * Math.PI * 180.0 / Math.PI);

        // In the second half the angle is moved back by 180 so the incoming view is not drawn
        // mirrored. For example, time 0.75 gives 135 - 180 = -45 degrees. The visibility swap
        // repeats on every frame from here to the end.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180.f;
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }

        // Negating the angle makes a forward flip turn the other way from one built after
        // swapViews.
        if (frontFacing) {
            degrees = -degrees;
        }

        final Matrix matrix = t.getMatrix();

        // save and restore keep each frame's rotation from adding to the previous frame's Camera
        // state.
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the center to the origin before the rotation and back after it makes the turn
        // pivot on the view's middle, not its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
