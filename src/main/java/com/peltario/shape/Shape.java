/*
 * Base for cut-out shapes. It keeps integer bounds and a float centre and size, which subclasses
 * set in updateBounds, plus one Paint created in the constructor that subclasses draw with.
 * Subclasses supply the geometry, the reset on parent layout, the drawing and the touch hit-test.
 */
package com.peltario.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class Shape {

    private int left;
    private int top;
    private int right;
    private int bottom;
    private float centerX;
    private float centerY;
    private float width;
    private float height;
    private Paint paint;

    public Shape() {
        this.paint = createPaint();
    }

    private Paint createPaint() {
        // Anti-aliased, and the CLEAR transfer mode makes anything drawn with it erase destination
        // pixels inside the outline, so shapes punch transparent holes instead of painting colour.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFF);
        paint.setAlpha(0);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        return paint;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Returns the single shared instance, so a caller's changes affect every later draw of this
     * shape.
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Called to reset the drawn size to the resting size.
     */
    public abstract void onParentLayout();

    public abstract void draw(Canvas canvas);

    public abstract void updateBounds(View view, ViewGroup parent, int padding, Context context);

    public abstract boolean contains(MotionEvent event);

}
