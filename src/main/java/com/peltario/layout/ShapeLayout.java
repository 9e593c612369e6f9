/*
 * Abstract ViewFactory that adds a helper for RelativeLayout parameters.
 */
package com.peltario.layout;

import android.widget.RelativeLayout;

import com.peltario.shape.ViewFactory;

public abstract class ShapeLayout extends ViewFactory {

    /**
     * Adds each rule verb with no anchor; passing no rules yields plain width and height
     * parameters.
     */
    public RelativeLayout.LayoutParams createLayoutParams(int width, int height, int... rules) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        for (int rule : rules) {
            params.addRule(rule);
        }
        return params;
    }

}
