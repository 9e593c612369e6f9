/*
 * Builds a closed Path for a rounded rectangle from its edges and corner radii. It traces the
 * outline counterclockwise from the right edge using relative moves. Each corner is a quadratic
 * curve whose control point is the sharp corner, or two straight segments when that corner's flag
 * is false.
 */
package com.peltario.shape.path;

import android.graphics.Path;

public class RoundRectPath {

    private Path path;

    public RoundRectPath(float left, float top, float right, float bottom, float rx, float ry) {
        buildPath(left, top, right, bottom, rx, ry, true, true, true, true);
    }

    private void buildPath(float left, float top, float right, float bottom, float rx, float ry,
                           boolean bottomLeft, boolean topLeft, boolean topRight, boolean bottomRight) {

        float width = right - left;
        float height = bottom - top;

        // Each radius is clamped to half its side: a 12-wide box with rx 10 gets rx 6, which
        // leaves no straight top edge.
        rx = clampRadius(rx, 0F, width / 2F);
        ry = clampRadius(ry, 0F, height / 2F);

        width = width - 2F * rx;
        height = height - 2F * ry;

        path = new Path();

        // Starts just below the top-right corner; in call order the four helpers round the
        // top-right, top-left, bottom-left and bottom-right corners, joined by the straight edge
        // segments.
        path.moveTo(right, top + ry);

        drawTopLeftCorner(rx, ry, topLeft);

        path.rLineTo(-width, 0);

        drawBottomLeftCorner(rx, ry, bottomLeft);

        path.rLineTo(0, +height);

        drawBottomRightCorner(rx, ry, bottomRight);

        path.rLineTo(+width, 0);

        drawTopRightCorner(rx, ry, topRight);

        path.rLineTo(0, -height);

        path.close();

    }

    private void drawTopRightCorner(float rx, float ry, boolean topRight) {
        if (topRight) {
            path.rQuadTo(+rx, 0, +rx, -ry);
        } else {
            path.rLineTo(+rx, 0);
            path.rLineTo(0, -ry);
        }
    }

    private void drawBottomRightCorner(float rx, float ry, boolean bottomRight) {
        if (bottomRight) {
            path.rQuadTo(0, +ry, +rx, +ry);
        } else {
            path.rLineTo(0, +ry);
            path.rLineTo(+rx, 0);
        }
    }

    private void drawBottomLeftCorner(float rx, float ry, boolean bottomLeft) {
        if (bottomLeft) {
            path.rQuadTo(-rx, 0, -rx, +ry);
        } else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }
    }

    private void drawTopLeftCorner(float rx, float ry, boolean topLeft) {
        if (topLeft) {
            path.rQuadTo(0, -ry, -rx, -ry);
        } else {
            path.rLineTo(0, -ry);
            path.rLineTo(-rx, 0);
        }
    }

    private float clampRadius(float r, float min, float max) {
        // Negative radii become zero.
        if (r < min) r = 0;
        if (r > max) r = max;
        return r;
    }

    public Path getPath() {
        return path;
    }
}
