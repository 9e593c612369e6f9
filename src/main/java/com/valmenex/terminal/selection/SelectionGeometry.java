/*
 * Holds the selection both as view pixels and as cells: start, end and cursor are pixel points
 * used for drawing and hit tests, while startHandle and endHandle hold a column and a buffer row.
 * Handle positions are derived from pixels using whatever line height, char width and row and
 * column counts were set last, so those setters must run first.
 */
package com.valmenex.terminal.selection;

import android.graphics.Point;

import com.valmenex.terminal.util.ScreenUtils;

/**
 * Maintains all information about a 2D selection geometry.
 */
public class SelectionGeometry {
  /** Height of a text line. */
  private int lineHeight;

  /** Character width. */
  private int charWidth;

  /** Dimensions. */
  private int viewWidth;
  private int viewHeight;
  private int rowCount;
  private int columnCount;

  /**
   * The getters return these Point objects themselves, so callers see later changes and any change
   * they make alters the selection.
   */
  private Point start = new Point(0,0);
  private Point end = new Point(40, 0);
  private Point cursor = new Point(0,0);
  private Point startHandle = new Point();
  private Point endHandle = new Point();

  public SelectionGeometry() { }

  public void setStart(int x, int y) {
    start.x = x;
    start.y = y;
  }

  public void setStartY(int y) { start.y = y; }
  public Point getStart() { return start; }

  public void setEnd(int x, int y) {
    end.x = x;
    end.y = y;
  }

  public void setEndY(int y) { end.y = y; }
  public Point getEnd() { return end; }

  public void setCursor(int x, int y) {
    cursor.x = x;
    cursor.y = y;
  }

  public Point getCursor() { return cursor; }

  /**
   * row comes from y and line height, and column from x and char width, both clamped by
   * ScreenUtils to the grid. cursorIndex turns the visible row into a buffer row: if y 45 and line
   * height 20 give row 2, a cursorIndex of 10 makes it 12.
   */
  public void setStartHandle(int x, int y, int cursorIndex) {
    final int row = ScreenUtils.clampQuotient(y, rowCount, lineHeight);
    final int column = ScreenUtils.clampQuotientFloat(x, columnCount, charWidth);
    startHandle.x = column;
    startHandle.y = row + cursorIndex;
  }

  public Point getStartHandle() { return startHandle; }

  /**
   * Stores the same column and buffer-row form as setStartHandle, so the two handles can be
   * compared by row when copying.
   */
  public void setEndHandle(int x, int y, int cursorIndex) {
    endHandle.x = x;
    endHandle.y = y;

    final int row = ScreenUtils.clampQuotient(y, rowCount, lineHeight);
    final int column = ScreenUtils.clampQuotientFloat(x, columnCount, charWidth);

    endHandle.x = column;
    endHandle.y = row + cursorIndex;
  }

  public Point getEndHandle() { return endHandle; }

  public void setLineHeight(int height) { lineHeight = height; }
  public int getLineHeight() { return lineHeight; }

  public void setCharWidth(int width) { charWidth = width; }
  public int getCharWidth() { return charWidth; }

  public void setViewWidth(int width) { viewWidth = width; }
  public void setViewHeight(int height) { viewHeight = height; }

  public int getViewWidth() { return viewWidth; }
  public int getViewHeight() { return viewHeight; }

  public void setRowsAndColumns(int rows, int columns) {
    rowCount = rows;
    columnCount = columns;
  }
}
