/*
 * Models a circular cut-out: updateBounds sizes and centres it on a target view or on the parent,
 * and draw clears a circle of currentRadius through the inherited paint. contains hit-tests screen
 * touches against the resting radius. Animators move currentRadius between radius and maxRadius,
 * while onParentLayout snaps it back to radius.
 */
package com.peltario.circle;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peltario.shape.Shape;

public class CircleShape extends Shape {

    private float radius = 50;
    private float maxRadius = 10000;
    private float currentRadius = 10000;

    public float getRadius() {
        return radius;
    }

    public float getMaxRadius() {
        return maxRadius;
    }

    public float getCurrentRadius() {
        return currentRadius;
    }

    public void setCurrentRadius(float currentRadius) {
        this.currentRadius = currentRadius;
    }

    @Override
    public void onParentLayout(){
        currentRadius = radius;
    }

    @Override
    public void updateBounds(View view, ViewGroup parent, int padding, Context context) {
        if(view != null) {
            // The integer division happens before padding is added: a 101x40 view with padding 10
            // gives 101/2 = 50, so radius is 60.
            radius = Math.max(view.getMeasuredWidth(), view.getMeasuredHeight()) / 2 + padding;
            // parent is dereferenced here, so it must be non-null whenever view is.
            maxRadius = Math.max(parent.getHeight(), parent.getWidth());
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            setCenterX(xy[0] + view.getWidth() / 2);
            setCenterY(xy[1] + view.getHeight() / 2);
            setLeft((int) (getCenterX() - radius));
            setRight((int) (getCenterX() + radius));
            setTop((int) (getCenterY() - radius));
            setBottom((int) (getCenterY() + radius));
            setWidth(radius * 2);
            setHeight(radius * 2);
        } else if(parent != null) {
            radius = 0;
            maxRadius = parent.getHeight();
            setCenterX(parent.getMeasuredWidth() / 2);
            setCenterY(parent.getMeasuredHeight() / 2);
            setLeft(0);
            setTop(0);
            setRight(0);
            setBottom(0);
        }
        // Runs in both branches, and also when both arguments are null, so the circle is drawn at
        // maxRadius until an animator or onParentLayout changes it.
        currentRadius = maxRadius;
    }

    @Override
    public boolean contains(MotionEvent event) {
        return Math.sqrt(Math.pow(Math.abs(event.getRawX() - getCenterX()), 2) + Math.pow(Math.abs(event.getRawY() - getCenterY()), 2)) <= radius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(getCenterX(), getCenterY(), currentRadius, getPaint());
    }

}
