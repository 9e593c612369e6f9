package com.valmenex.terminal.selection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.valmenex.terminal.settings.ColorScheme;

/**
 * A class for rendering selection handles and highlights.
 */
public class SelectionRenderer {
  /** Bitmaps for the two text handles and gesture selection cursor. */
  private Bitmap leftHandle;
  private Bitmap rightHandle;
  private Bitmap middleHandle;

  /** For drawing handles and cursor. */
  private Paint fillPaint;
  private Paint handlePaint;

  /** Notified of handle flips. */
  private HandleOverflowListener listener;

  /**
   * Creates a new selection renderer.
   * @param left      The handle to draw on the left side.
   * @param right     The handle to draw on the right side.
   * @param middle    The cursor handle for simple selection.
   * @param colors    The color scheme the selection fill is derived from.
   */
  public SelectionRenderer(Bitmap left, Bitmap right, Bitmap middle, ColorScheme colors) {
    leftHandle = left;
    rightHandle = right;
    middleHandle = middle;
    fillPaint = new Paint();
    handlePaint = new Paint();

    configurePaint(colors);
  }

  /**
   * The fill is translucent, so the color is chosen so that after blending it shows roughly the
   * foreground color over the background.
   */
  private void configurePaint(ColorScheme colors) {
    fillPaint.setStyle(Paint.Style.FILL);

    int fg = colors.getDefaultForegroundColor(false);
    int red = Color.red(fg);
    int green = Color.green(fg);
    int blue = Color.blue(fg);

    int bg = colors.getDefaultBackgroundColor();
    int dr = Color.red(bg);
    int dg = Color.green(bg);
    int db = Color.blue(bg);

    // Solve for the color that, drawn with alpha 150 over the background, shows the foreground color.
    float alpha = 0.5882353f;
    // Solving c = a*x + (1-a)*bg for x can fall outside 0..255, so each channel is clamped.
    fillPaint.setColor(Color.argb(150,
                                  clampColor((int)((red - dr*(1.0f - alpha)) / alpha)),
                                  clampColor((int)((green - (1.0f - alpha)*dg) / alpha)),
                                  clampColor((int)((blue - db*(1.0f - alpha)) / alpha))));
  }

  /**
   * Draws the selection view, including selection handles and filled selection.
   * @param canvas      The canvas to draw on.
   * @param selection   The selection geometry to render.
   */
  public void drawSelection(Canvas canvas, SelectionGeometry selection) {
    drawHighlight(canvas, selection);

    drawHandles(canvas, selection.getStart().x, selection.getStart().y,
                selection.getEnd().x, selection.getEnd().y, selection);
  }

  /**
   * Draws the cursor.
   * @param canvas      The canvas to draw on.
   * @param selection   The selection geometry holding the cursor position.
   */
  public void drawCursor(Canvas canvas, SelectionGeometry selection) {
    // Shifted left by one character width so the cursor bitmap sits under the cell before the
    // cursor x.
    canvas.drawBitmap(middleHandle, selection.getCursor().x - selection.getCharWidth(),
                      selection.getCursor().y, handlePaint);
  }

  /**
   * Draws the filled section of the selection.
   * @param canvas      The canvas to draw on.
   * @param selection   The selection geometry to fill.
   */
  private void drawHighlight(Canvas canvas, SelectionGeometry selection) {
    canvas.drawPath(createSelectionPath(selection), fillPaint);
  }

  /**
   * Clamps a color channel value to a range.
   * @param color   Color channel value.
   * @return Clamped color channel value.
   */
  private int clampColor(int color) {
    if (color < 0) color = 0;
    else if (color > 255) color = 255;
    return color;
  }

  /**
   * Creates the selection path.
   * @param selection   The selection geometry object.
   * @return The path object.
   */
  private Path createSelectionPath(final SelectionGeometry selection) {
    int startX = selection.getStart().x;
    int startY = selection.getStart().y;
    int endX = selection.getEnd().x;
    int endY = selection.getEnd().y;
    final int lineHeight = selection.getLineHeight();
    final int viewWidth = selection.getViewWidth();

    // A start above the view is pinned one line above the top, so the highlight still reaches the
    // top edge.
    if (startY < 0) {
      startY = -selection.getLineHeight();
    }

    // An end below the view is pinned one line below the bottom, so the highlight still reaches
    // the bottom edge.
    if (endY > selection.getViewHeight()) {
      endY = selection.getViewHeight() + selection.getLineHeight();
    }

    // Traces the usual text-selection outline: from start to the right edge, down to the line
    // above the end, across to endX, and back along the left edge. A selection on one line
    // collapses to a plain rectangle.
    Path path = new Path();
    path.moveTo(startX, startY);
    path.lineTo(viewWidth, startY);
    path.lineTo(viewWidth, endY - lineHeight);
    path.lineTo(endX, endY - lineHeight);
    path.lineTo(endX, endY);
    path.lineTo(0, endY);
    path.lineTo(0, startY + lineHeight);
    path.lineTo(startX, startY + lineHeight);
    path.lineTo(startX, startY);
    path.close();

    return path;
  }

  /**
   * Draws the selection handles.
   * @param canvas  The canvas to draw on.
   * @param left    The left selection point.
   * @param top     The top selection point.
   * @param right   The right selection point.
   * @param bottom  The bottom selection point.
   */
  private void drawHandles(Canvas canvas, int left, int top, int right, int bottom,
      SelectionGeometry geometry) {
    // If the left handle would go past the left edge, the right-handle bitmap is drawn at the
    // start point instead, and the flip is reported.
    if (left - leftHandle.getWidth() < 0) {
      canvas.drawBitmap(rightHandle, left, top + geometry.getLineHeight(), handlePaint);
      // The listener is called on every draw with no null check, so setListener must run before
      // the first draw.
      listener.onLeftOverflow(true);
    } else {
      canvas.drawBitmap(leftHandle, left - leftHandle.getWidth(),
                        top + geometry.getLineHeight(), handlePaint);
      listener.onLeftOverflow(false);
    }

    // Likewise, the right handle flips to the left bitmap when it would reach the view's right
    // edge.
    if (right + rightHandle.getWidth() >= geometry.getViewWidth()) {
      canvas.drawBitmap(leftHandle, right - leftHandle.getWidth(), bottom, handlePaint);
      listener.onRightOverflow(true);
    } else {
      canvas.drawBitmap(rightHandle, right, bottom, handlePaint);
      listener.onRightOverflow(false);
    }
  }

  public void setListener(HandleOverflowListener listener) {
    // Null is ignored, so the earlier listener stays in place.
    if (listener != null) {
      this.listener = listener;
    }
  }
}
