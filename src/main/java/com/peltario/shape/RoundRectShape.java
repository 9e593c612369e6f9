/*
 * Models a rounded-rectangle cut-out around a target view or the parent. updateBounds computes the
 * view-sized target, an enlarged maximum and screen bounds, and onParentLayout snaps the drawn
 * size to the target. draw clears a rectangle of the current size around the centre through the
 * inherited paint, and contains tests touches against the integer bounds.
 */
package com.peltario.shape;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peltario.shape.path.RoundRectPath;

public class RoundRectShape extends Shape {

    private float maxHeight = 10000;
    private float viewHeight = 50;
    private float viewWidth = 50;
    private float maxWidth = 10000;
    /**
     * height2 and width2 are the size actually drawn, centred on the centre point.
     */
    private float height2 = 10000;
    private float width2 = 10000;

    @Override
    public void onParentLayout() {
        width2 = viewWidth;
        height2 = viewHeight;
    }

    @Override
    public void updateBounds(View view, ViewGroup parent, int padding, Context context) {
        if(view != null) {
            viewHeight = view.getMeasuredHeight() + padding * 2;
            viewWidth = view.getMeasuredWidth() + padding * 2;
            // Doubling makes half the maximum size equal the full parent size, so with the centre
            // anywhere inside the parent the largest rectangle reaches every parent edge.
            maxHeight = parent.getHeight() * 2;
            maxWidth = parent.getWidth() * 2;
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            setCenterX(xy[0] + view.getWidth() / 2);
            setCenterY(xy[1] + view.getHeight() / 2);
            setLeft(xy[0] - padding);
            // With x = 100, measured width 80 and padding 8, viewWidth is 96, left is 92 and right
            // is 188: the view's 100..180 span plus 8 on each side.
            setRight(xy[0] + (int) viewWidth - padding);
            setTop(xy[1] - padding);
            setBottom(xy[1] + (int) viewHeight - padding);
            setWidth(viewWidth);
            setHeight(viewHeight);
        } else if(parent != null) {
            viewHeight = 0;
            viewWidth = 0;
            maxHeight = parent.getHeight();
            maxWidth = parent.getWidth();
            setCenterX(parent.getMeasuredWidth() / 2);
            setCenterY(parent.getMeasuredHeight() / 2);
            setLeft(0);
            setTop(0);
            setRight(0);
            setBottom(0);
        }
        // Both branches end with the drawn size at its maximum.
        height2 = maxHeight;
        width2 = maxWidth;
    }

    @Override
    public boolean contains(MotionEvent event) {
        return event.getRawX() <= getRight() && event.getRawX() >= getLeft()
                && event.getRawY() <= getBottom() && event.getRawY() >= getTop();
    }

    @Override
    public void draw(Canvas canvas) {
        // The float-coordinate Canvas.drawRoundRect overload needs API 21; older versions draw the
        // same shape as a Path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawRoundRectApi21(canvas);
        } else {
            drawRoundRectCompat(canvas);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drawRoundRectApi21(Canvas canvas) {
        canvas.drawRoundRect(
                getCenterX() - width2 / 2,
                getCenterY() - height2 / 2,
                getCenterX() + width2 / 2,
                getCenterY() + height2 / 2,
                10, 10, getPaint()
        );
    }

    private void drawRoundRectCompat(Canvas canvas) {
        RoundRectPath roundRectPath = new RoundRectPath(
                getCenterX() - width2 / 2,
                getCenterY() - height2 / 2,
                getCenterX() + width2 / 2,
                getCenterY() + height2 / 2,
                10, 10
        );
        canvas.drawPath(roundRectPath.getPath(), getPaint());
    }

}
