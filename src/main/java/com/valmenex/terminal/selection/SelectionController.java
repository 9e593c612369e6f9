/*
 * Turns touches on the terminal view into a text selection and copies the selected cells as text.
 * While no selection is active, a touch either opens a copy selection around the touched cell or,
 * when no non-space character sits at or right of that cell on its row, places a paste cursor at
 * the terminal cursor. Later touches grab, drag and release the start or end handle. Pixel
 * positions live in a shared SelectionGeometry, which SelectionRenderer draws; the renderer
 * reports handle flips back through a HandleOverflowListener, and a CountDownTimer keeps scrolling
 * while a dragged handle rests on the top or bottom rows. setTerminal, setMetrics and setCallback
 * must run before touches arrive, since onTouch dereferences the session, metrics and callback.
 */
package com.valmenex.terminal.selection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.valmenex.terminal.R;
import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.buffer.CellAttributes;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.util.ScreenUtils;
import com.valmenex.terminal.view.SelectionListener;
import com.valmenex.terminal.view.TerminalView;

/**
 * Handles and renders the text selection process (including handles).
 */
public class SelectionController implements View.OnTouchListener {
  /** Geometry and rendering of selections. */
  private SelectionGeometry selection;
  /**
   * Draws from the shared geometry and, on each drawSelection, reports whether each handle was
   * mirrored to stay inside the view.
   */
  private SelectionRenderer renderer;

  /** TerminalSession for which this selection is active for. */
  private TerminalSession terminal;

  /** Lines of cells in the session. */
  private long[][] lines;

  /** Character measurements for handle selection. */
  private TerminalSettings charMetrics;

  /** Bitmaps for the two text handles and gesture selection cursor. */
  private Bitmap leftHandleBitmap;
  private Bitmap rightHandleBitmap;
  private Bitmap middleHandleBitmap;

  /** Scaled display density, used to convert the finger offset to pixels. */
  private float density;

  /**
   *  Indicates whether the left or right selection handle was grabbed:
   *  0    Non-selected
   *  1    Left selector
   *  2    Right selector
   */
  private int activeHandle;

  /** When active, selection mode is enabled. */
  private boolean selectionActive;

  /** Indicates whether the left/right handles is flipped and must be swapped. */
  private boolean leftFlipped;
  private boolean rightFlipped;

  /** Indicates whether to scroll up or down. */
  private boolean scrollUp;

  /** Selection mode flag. */
  private SelectionMode mode;

  /** Current touch-to-selector delta. */
  private float grabOffsetX;
  /**
   * Together with grabOffsetX, this is the finger-to-handle distance at grab time; ACTION_MOVE
   * subtracts it so the handle keeps its place relative to the finger instead of jumping under it.
   */
  private float grabOffsetY;

  /** Listeners. */
  private SelectionListener listener;
  /**
   * Used without a null check by onTouch, resetSelection and the overflow listener; setCallback
   * ignores null, so once set it cannot be cleared.
   */
  private SelectionCallback callback;

  /** View to which this controller was attached to. */
  private View view;

  /** Indicates that the delay loop is active and scrolling should continue. */
  private boolean scrolling = false;

  /** Value in dp units to adjust the y-delta to position. */
  public static float handleOffsetDp = 38.0f;

  /** Indicates whether we should offset to finger. */
  private boolean offsetForFinger;

  /** A simple scroll timer to create animation delays while the user selects text. */
  private CountDownTimer scrollTimer;

  /** Creates a selection controller. */
  public SelectionController(Context context, ColorScheme colors,
                             SelectionListener listener) {
    initialize(context, colors, listener);
  }

  /**
   * Resets the state flags, loads the three handle bitmaps, builds the scroll timer and routes the
   * renderer's flip reports into leftFlipped and rightFlipped.
   */
  private void initialize(Context context, ColorScheme colors,
                          SelectionListener listener) {
    this.listener = listener;
    activeHandle = 0;
    selectionActive = false;
    rightFlipped = false;
    leftFlipped  = false;
    selection = new SelectionGeometry();

    // scaledDensity converts handleOffsetDp to pixels; for example, 38 dp at density 2.0 lifts the
    // touch point by 76 pixels.
    density = context.getResources().getDisplayMetrics().scaledDensity;

    leftHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
                                                    R.drawable.text_select_handle_left_mtrl_alpha);
    rightHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.text_select_handle_right_mtrl_alpha);
    middleHandleBitmap = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.text_select_handle_middle_mtrl_alpha);

    // Ticks every 50 ms for at most 100 s; each tick moves the selection one line through
    // scrollHandle, and the timer cancels itself once scrolling in that direction is no longer
    // possible. onFinish, which clears scrolling, runs only if the full period elapses.
    scrollTimer = new CountDownTimer(100000, 50) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (!scrollHandle(scrollUp)) {
          this.cancel();
        }
      }

      @Override
      public void onFinish() {
        scrolling = false;
      }
    };

    renderer = new SelectionRenderer(leftHandleBitmap, rightHandleBitmap, middleHandleBitmap, colors);
    // The renderer calls this on every drawSelection, so the flags always describe the last drawn
    // frame; ACTION_DOWN reads them to look for each handle on the side it is actually drawn.
    renderer.setListener(new HandleOverflowListener() {
      @Override
      public void onLeftOverflow(boolean flipped) {
        leftFlipped = flipped;
      }

      @Override
      public void onRightOverflow(boolean flipped) {
        rightFlipped = flipped;
        // onHandleGrabbed receives true only while the right handle is drawn unmirrored.
        callback.onHandleGrabbed(flipped ? false : true);
      }
    });
  }

  /**
   * When true, touch Y is moved up by handleOffsetDp in onTouch and the handle rectangle is moved
   * down in getHandleRect.
   */
  public void setOffsetForFinger(boolean value) {
    offsetForFinger = value;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;
    TerminalDisplay display = terminal.getDisplay();
    // Remembers the last touched view; resetSelection later reads its height.
    view = v;
    // The renderer fills to the view width and flips handles against it, so the size is refreshed
    // on every touch.
    selection.setViewWidth(v.getWidth());
    selection.setViewHeight(v.getHeight());

    float rawY = event.getRawY();
    // Lifts the touch point above the fingertip; for example, 38 dp at scaled density 2.5
    // subtracts 95 pixels from the raw Y.
    if (offsetForFinger) rawY = rawY - (int) (density * handleOffsetDp);

    /**
     * Start a selection on text, or show the paste cursor on an empty line.
     */
    if (!selectionActive) {
      int x = ScreenUtils.toPixelPosition((int) event.getRawX(), v.getWidth(),
                                          display.getColumns(), charMetrics.getCharWidth());
      int y = ScreenUtils.toPixelPositionWithPadding((int) rawY, v.getHeight(), display.getRows(),
                                                     charMetrics.getFontHeight(),
                                                     charMetrics.getDescent());
      // x and y stay in pixels, while row and column are the cell indexes they fall into, clamped
      // by ScreenUtils to the display size.
      int row = ScreenUtils.clampQuotient(y, display.getRows(), charMetrics.getFontHeight());
      int column = ScreenUtils.clampQuotientFloat(x, display.getColumns(), charMetrics.getCharWidth());

      // The cell array may hold fewer rows than the display reports, so the row is clamped again
      // to a valid index.
      if (row < 0) row = 0;
      else if (row >= lines.length) row = lines.length - 1;
      long[] line = lines[row];

      // The touch counts as being on text when any cell from the touched column to the end of the
      // row holds a non-space character; a touch to the right of all text counts as empty.
      boolean empty = true;
      for (int i = column; i < line.length; i += 1) {
        if (CellAttributes.getChar(line[i]) != ' ') {
          empty = false;
          break;
        }
      }

      if (!empty) {
        // Starts a one-line selection reaching three character widths left and right of the touch;
        // with 10 px cells, a touch at (200, 100) and a font height of 20, start is (170, 100) and
        // end is (230, 120). The handle setters store the matching cell column and buffer row.
        selection.setStart(x - charMetrics.getCharWidth()*3, y);
        selection.setStartHandle(x - charMetrics.getCharWidth()*3, y, terminal.getDisplay().getCursorIndex());
        selection.setEnd(x + charMetrics.getCharWidth()*3, y + charMetrics.getFontHeight());
        selection.setEndHandle(x + charMetrics.getCharWidth()*3, y + charMetrics.getFontHeight(), terminal.getDisplay().getCursorIndex());
        setSelectionActive(true);
        mode = SelectionMode.copy;
        if (listener != null) {
          listener.onShowCopyMenu((TerminalView)v);
        }
        result = true;
      } else {
        // In paste mode, the cursor is placed at the terminal cursor cell, and its Y is derived
        // from cursorRow + 1 together with the font height and descent.
        int cursorColumn = terminal.getDisplay().getCursorColumn();
        int cursorRow = terminal.getDisplay().getCursorRow();
        int cursorX = ScreenUtils.multiply(cursorColumn, charMetrics.getCharWidth());
        int cursorY = ScreenUtils.scaleAndSubtract(cursorRow + 1, charMetrics.getFontHeight(),
                                                   charMetrics.getDescent());

        setSelectionActive(true);
        selection.setCursor(cursorX, cursorY);
        mode = SelectionMode.paste;

        // Runs after this touch event is handled and asks for a downward scroll by scrollOffset
        // minus cursorIndex, the number of lines canScroll still allows downward.
        v.post(new Runnable() {
          @Override
          public void run() {
            callback.onScrollRequested(terminal.getDisplay().getScrollOffset()-
                                       terminal.getDisplay().getCursorIndex(), false);
          }
        });

        if (listener != null) {
          listener.onShowPasteMenu((TerminalView)v);
        }
      }
      // The first touch is consumed only in copy mode; a touch that opens a paste cursor returns
      // false.
      return result;
    }

    // From here on, a selection exists: DOWN grabs a handle or ends the selection, MOVE drags the
    // grabbed handle, and UP stops auto-scrolling.
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      if (mode == SelectionMode.copy) {
        // Horizontal hit test against the left handle's drawn centre, which sits half a bitmap
        // width left of start.x, or right of it when flipped, and allows one bitmap width either
        // way. Example: width 40, start.x 100, not flipped, so the centre is 80 and raw X from 41
        // to 119 hits.
        int startHandleOffsetXSign = (leftFlipped ? leftHandleBitmap.getWidth() / 2 : -leftHandleBitmap.getWidth() / 2);
        if (Math.abs(event.getRawX() - (startHandleOffsetXSign + selection.getStart().x)) < leftHandleBitmap.getWidth()) {
          // Vertical test relative to the bottom of the start line: dy may reach half a bitmap
          // height above it or 1.5 heights below it, where the handle hangs.
          int dy = (int)(rawY - selection.getStart().y - selection.getLineHeight());
          if ((dy <= 0 && dy > -leftHandleBitmap.getHeight() / 2) ||
              (dy >= 0 && dy < leftHandleBitmap.getHeight()*3 / 2)) {

            grabOffsetX = event.getRawX() - selection.getStart().x;
            grabOffsetY = rawY - selection.getStart().y - selection.getLineHeight();
            activeHandle = 1;

            // break leaves the switch, so when both handles overlap the left handle wins.
            callback.onHandleGrabbed(false);
            break;
          }
        }

        // Same test for the end handle, mirrored: its centre lies right of end.x unless flipped,
        // and dy is measured from end.y, which already marks the bottom of the end line.
        startHandleOffsetXSign = (rightFlipped ? -rightHandleBitmap.getWidth() / 2 : rightHandleBitmap.getWidth() / 2);
        if (Math.abs(event.getRawX() - (startHandleOffsetXSign + selection.getEnd().x)) < rightHandleBitmap.getWidth()) {
          int dy = (int)(rawY - selection.getEnd().y);
          if ((dy <= 0 && dy > -rightHandleBitmap.getHeight() / 2) ||
              (dy >= 0 && dy < rightHandleBitmap.getHeight()*3 / 2)) {

            grabOffsetX = event.getRawX() - selection.getEnd().x;
            grabOffsetY = rawY - selection.getEnd().y;
            activeHandle = 2;

            callback.onHandleGrabbed(false);
            break;
          }
        }

        // A touch that hits neither handle ends the selection.
        callback.onSelectionChanged();
        setSelectionActive(false);

      } else {
        callback.onSelectionChanged();
        setSelectionActive(false);
      }
      break;

    case MotionEvent.ACTION_MOVE:
      int activeX = -1;
      int activeY = -1;

      // The grabbed handle's new pixel position is the finger position minus the grab offset,
      // converted by ScreenUtils.
      if (activeHandle == 1) {
        activeX = ScreenUtils.toPixelPosition((int)(event.getRawX() - grabOffsetX), v.getWidth(),
                                              display.getColumns(), charMetrics.getCharWidth());
        activeY = ScreenUtils.toPixelPositionWithPadding((int)(rawY - grabOffsetY),
                                                         v.getHeight(), display.getRows(),
                                                         charMetrics.getFontHeight(),
                                                         charMetrics.getDescent());
      } else {
        activeX = ScreenUtils.toPixelPosition((int)(event.getRawX() - grabOffsetX), v.getWidth(),
                                              display.getColumns(), charMetrics.getCharWidth());
        activeY = ScreenUtils.toPixelPositionWithPadding((int)(rawY - grabOffsetY), v.getHeight(),
                                                         display.getRows(), charMetrics.getFontHeight(),
                                                         charMetrics.getDescent());
      }

      // If the user moves his finger beyond the allowed bounds, clamp the value to the
      // maximum allowed offset for the running selection.
      if (activeHandle == 1) {
        // Keeps the start at least one line above the end, and the end one line below the start,
        // so a dragged handle cannot cross the other's line; for example, with end.y 120 and font
        // height 20, a start dragged to 130 becomes 100.
        if (activeY >= selection.getEnd().y) {
          activeY = selection.getEnd().y - charMetrics.getFontHeight();
        }
      } else {
        if (activeY <= selection.getStart().y) {
          activeY = selection.getStart().y + charMetrics.getFontHeight();
        }
      }

      // Ensure Y coordinates are within bounds.
      int row = ScreenUtils.clampQuotient(activeY, display.getRows(), charMetrics.getFontHeight());
      // The end's Y marks the bottom of its line, so its row is one less; an end on row 0 would
      // give -1, so that move is dropped.
      if (activeHandle == 2 && row == 0) break;
      else if (activeHandle == 2) row -= 1;

      // If we hit the terminal bounds, initiate scrolling (if possible).
      if (row == 0) {
        // On the top row, auto-scroll up starts only while there are lines above (cursor index
        // above 0). A dragged end handle may not start it while the handles are less than three
        // buffer rows apart. The scrolling flag keeps later moves from restarting a running timer.
        if (terminal.getDisplay().getCursorIndex() != 0) {
          if (activeHandle == 1) {
            if (!scrolling) {
              scrollUp = true;
              scrollTimer.start();
              scrolling = true;
            }
          } else {
            if (selection.getStartHandle().y >= selection.getEndHandle().y - 2) {
              /* not allowed to continue */
            } else if (!scrolling) {
              scrollUp = true;
              scrollTimer.start();
              scrolling = true;
            }
          }
        }
      } else if (row >= terminal.getDisplay().getRows() - 3) {
        // Within the last three display rows, auto-scroll down runs while the cursor index is
        // below the scroll offset, with the same three-row guard applied to a dragged start
        // handle.
        if (terminal.getDisplay().getCursorIndex() != terminal.getDisplay().getScrollOffset()) {
          if (activeHandle == 2) {
            if (!scrolling) {
              scrollUp = false;
              scrollTimer.start();
              scrolling = true;
            }
          } else {
            if (selection.getStartHandle().y >= selection.getEndHandle().y - 2) {
              /* not allowed to continue */
            } else if (!scrolling) {
              scrollUp = false;
              scrollTimer.start();
              scrolling = true;
            }
          }
        }
      } else {
        // Away from both edges, any running auto-scroll stops.
        if (scrolling) {
          scrollTimer.cancel();
          scrolling = false;
        }
      }

      int lastColumnInRow = 0;
      // lastColumnInRow is the pixel X of the last non-space cell in the row under the finger; if
      // row lies past the cell array, the exception is printed and 0 is used.
      try {
        lastColumnInRow = lastColumnOf(lines[row]);
      } catch (IndexOutOfBoundsException e) {
        e.printStackTrace();
      }

      /**
       * Snapback mechanism.
       */
      if (activeHandle == 1) {
        // Snapback: the start moves unless it would land on the end's line at or right of end.x
        // minus one cell. Dragging past the row's last character pins the start one cell after it,
        // or at 0 when lastColumnInRow is 0. Example: cell width 10, lastColumnInRow 50, and a
        // drag to x 90 sets start x to 60.
        if (activeY + charMetrics.getFontHeight() != selection.getEnd().y ||
            activeX + charMetrics.getCharWidth() <= selection.getEnd().x) {
          if (activeX <= lastColumnInRow + charMetrics.getCharWidth()) {
            selection.setStart(activeX, activeY);
            selection.setStartHandle(activeX, activeY, terminal.getDisplay().getCursorIndex());
          } else if (lastColumnInRow != 0) {
            selection.setStart(lastColumnInRow + charMetrics.getCharWidth(), activeY);
            selection.setStartHandle(lastColumnInRow + charMetrics.getCharWidth(), activeY, terminal.getDisplay().getCursorIndex());
          } else {
            selection.setStart(lastColumnInRow, activeY);
            selection.setStartHandle(lastColumnInRow, activeY, terminal.getDisplay().getCursorIndex());
          }
        } else {
          // A blocked move returns true and sends no update to the listener.
          result = true;
          break;
        }

      /**
       * Snapback mechanism.
       */
      } else if (activeHandle == 2) {
        // Mirror rule for the end: it stays put when it would sit one line below start.y at an X
        // left of start.x plus one cell.
        if (activeY - charMetrics.getFontHeight() != selection.getStart().y ||
            activeX - charMetrics.getCharWidth() >= selection.getStart().x) {

          if (activeX <= lastColumnInRow + charMetrics.getCharWidth()) {
            selection.setEnd(activeX, activeY);
            selection.setEndHandle(activeX, activeY, terminal.getDisplay().getCursorIndex());
          } else if (lastColumnInRow != 0) {
            selection.setEnd(lastColumnInRow + charMetrics.getCharWidth(), activeY);
            selection.setEndHandle(lastColumnInRow + charMetrics.getCharWidth(), activeY, terminal.getDisplay().getCursorIndex());
          } else {
            selection.setEnd(lastColumnInRow, activeY);
            selection.setEndHandle(lastColumnInRow, activeY, terminal.getDisplay().getCursorIndex());
          }
        } else {
          result = true;
          break;
        }
      }
      if (listener != null) {
        listener.onSelectionUpdated();
      }
      break;
    case MotionEvent.ACTION_UP:
      // Releasing the finger stops any auto-scroll; the selection itself stays active.
      if (selectionActive) {
        if (scrolling) {
          scrollTimer.cancel();
          scrolling = false;
        }
      }
      break;
    }
    return result;
  }

  /**
   * Append selected text to the specified string buffer.
   * @param buffer  The string buffer to which to append text.
   * @return The number of lines copied to clipboard.
   */
  private int appendSelectedText(StringBuilder buffer) {
    // Copies cells between the two handle cells in buffer-row order: the first row starts at its
    // handle's column, the last copied row stops before the other handle's column, rows in between
    // are copied whole, including trailing spaces, and rows are joined with newlines. Example:
    // handles at (3,2) and (5,4) copy row 2 from column 3 to its end, a newline, then row 3
    // columns 0 to 4, and return 2.
    int lineCount = 0;
    if (terminal != null) {
      long[][] lines = terminal.getDisplay().getAttributes();
      int startY = selection.getStartHandle().y;
      int endY = selection.getEndHandle().y;
      int startX = selection.getStartHandle().x;
      int endX = selection.getEndHandle().x;

      // Orders the handles by row, and each column follows its own handle's row, so a selection
      // dragged upward is still copied top to bottom.
      int firstY = (startY <= endY ? startY : endY);
      int lastY  = (startY > endY ? startY : endY);
      int firstX = (startY <= endY ? startX : endX);
      int lastX  = (startY <= endY ? endX : startX);

      for (int y = firstY; y < lastY; y += 1) {
        long[] line = lines[y];

        // A range of a single row copies columns firstX up to lastX, skipping any columns beyond
        // the row length.
        if (y == firstY && y == lastY - 1) {
          for (int x = firstX; x < lastX; x += 1) {
            if (x < line.length)
              buffer.append(Character.toString(CellAttributes.getChar(line[x])));
          }
        } else if (y == firstY ) {
          for (int x = firstX; x < line.length; x += 1) {
            buffer.append(Character.toString(CellAttributes.getChar(line[x])));
          }
        } else if (y == lastY - 1) {
          for (int x = 0; x < lastX; x += 1) {
            buffer.append(Character.toString(CellAttributes.getChar(line[x])));
          }
        } else {
          for (int x = 0; x < line.length; x += 1) {
            buffer.append(Character.toString(CellAttributes.getChar(line[x])));
          }
        }

        if (y != lastY - 1) {
          buffer.append("\n");
        }
      }
      lineCount = lastY - firstY;
    }
    return lineCount;
  }

  /**
   * Draw the active selection.
   * @param canvas  The canvas to draw on.
   */
  public void draw(Canvas canvas) {
    // Copy mode draws the highlight and both handles; paste mode, or a mode not yet set, draws
    // only the cursor bitmap.
    if (mode == SelectionMode.copy) {
      renderer.drawSelection(canvas, this.selection);
    } else {
      renderer.drawCursor(canvas, this.selection);
    }
  }

  /**
   * Finds the last column for the specified row.
   * @param row   The row to search.
   * @return The last column index.
   */
  private int lastColumnOf(long[] row) {
    // Returns a pixel X, not a column: ScreenUtils.multiply of the last non-space index and the
    // char width.
    return ScreenUtils.multiply(lastNonBlankIndex(row), charMetrics.getCharWidth());
  }

  /**
   * Finds the last non-blank index in a row.
   * @param row   The row to search.
   * @return The index.
   */
  private int lastNonBlankIndex(long[] row) {
    // Scans from the row's end; it returns 0 both for a blank row and for a row whose only
    // character is at index 0.
    for (int x = row.length - 1; x >= 0; x -= 1) {
      if (CellAttributes.getChar(row[x]) != ' ') {
        return x;
      }
    }
    return 0;
  }

  /**
   * Finds the last non-blank row in the buffer.
   * @param lines The lines to search.
   * @return The last non-blank index.
   */
  private int lastNonBlankRow(long[][] lines) {
    // A row counts as blank when lastNonBlankIndex is 0, so a row with text only in its first cell
    // is skipped; the result is 0 when every row counts as blank.
    for (int y = lines.length - 1; y >= 0; y -= 1) {
      if (lastNonBlankIndex(lines[y]) != 0) {
        return y;
      }
    }
    return 0;
  }

  /**
   * Sets the terminal element for this selection.
   * @param term  The terminal element.
   */
  public void setTerminal(TerminalSession term) {
    terminal = term;
    // Caches the display's cell array, which onTouch indexes by row, and hands the row and column
    // counts to the geometry for turning pixels into handle cells.
    lines = terminal.getDisplay().getCells();
    selection.setRowsAndColumns(terminal.getDisplay().getRows(),
                                terminal.getDisplay().getColumns());
  }

  /**
   * Sets the text metrics for this element. This is used to make coordinate translations
   * between pixels and columns/rows.
   * @param metrics The text metrics.
   */
  public void setMetrics(TerminalSettings metrics) {
    charMetrics = metrics;

    // The geometry needs these to turn pixel handles into cells, and the renderer uses the line
    // height to draw rows.
    selection.setLineHeight(charMetrics.getFontHeight());
    selection.setCharWidth(charMetrics.getCharWidth());
  }

  /**
   * Copies text from the display to the specified buffer.
   * @param buffer  The string builder instance to copy to.
   */
  public int copySelectedText(StringBuilder buffer) {
    int lines = appendSelectedText(buffer);
    // Copying also deactivates the selection without notifying the callback.
    setSelectionActive(false);
    return lines;
  }

  /**
   * Reset the selection view.
   */
  public void resetSelection() {
    // First scrolls down by the distance canScroll still allows downward, then spans the selection
    // from buffer row 0 to one column past the last character of the last non-blank row.
    callback.onScrollRequested(terminal.getDisplay().getScrollOffset()-
                               terminal.getDisplay().getCursorIndex(), false);

    int lastRow = lastNonBlankRow(terminal.getDisplay().getCells());
    long[] row = terminal.getDisplay().getCells()[lastRow];
    int column = lastNonBlankIndex(row);

    // column becomes the index just after the last character, so the end covers it; for example, a
    // last character at index 7 gives column 8.
    column += 1;
    int rightColumn = ScreenUtils.multiply(column, charMetrics.getCharWidth());
    int rightY = ScreenUtils.scaleAndSubtract(lastRow + 2, charMetrics.getFontHeight(), charMetrics.getDescent());
    int height = ScreenUtils.toPixelPositionWithPadding(rightY,
                                                        view.getHeight(), terminal.getDisplay().getRows(),
                                                        charMetrics.getFontHeight(), charMetrics.getDescent());

    int leftY = ScreenUtils.scaleAndSubtract(-terminal.getDisplay().getCursorIndex(),
                                             charMetrics.getFontHeight(), charMetrics.getDescent());
    selection.setStart(0, leftY);
    selection.setEnd(rightColumn, height);

    leftY = ScreenUtils.scaleAndSubtract(lastRow + 2, charMetrics.getFontHeight(), charMetrics.getDescent());
    // The start handle is pixel (0,0) with cursor index 0, while the end handle's row is offset by
    // the current cursor index.
    selection.setStartHandle(0, 0, 0);
    selection.setEndHandle(rightColumn, leftY, terminal.getDisplay().getCursorIndex());
    if (listener != null) {
      listener.onSelectionUpdated();
    }
  }

  /**
   * Null is ignored, so once a callback is set it cannot be removed.
   */
  public void setCallback(SelectionCallback callback) {
    if (callback != null) {
      this.callback = callback;
    }
  }

  public boolean isSelectionActive() {
    return selectionActive;
  }

  /**
   * Only sets the flag; unlike clearSelection, it notifies neither the callback nor the listener.
   */
  public void setSelectionActive(boolean active) {
    selectionActive = active;
  }

  public void clearSelection() {
    setSelectionActive(false);
    if (callback != null) {
      callback.onSelectionChanged();
    }
  }

  /**
   * Continuously scroll a handle offscreen.
   * @param upwards Whether to scroll upwards.
   * @return Whether scrolling was possible.
   */
  private boolean scrollHandle(boolean upwards) {
    if (!canScroll(upwards)) {
      return false;
    }

    // While the start handle is grabbed, each tick moves the end's pixel Y by one line, and
    // otherwise the start's: scrolling up adds a line height and scrolling down subtracts it. The
    // callback is then asked to scroll one line, -1 for up and 1 for down.
    if (activeHandle == 1) {
      if (upwards) {
        selection.setEndY(selection.getEnd().y + charMetrics.getFontHeight());
      } else {
        selection.setEndY(selection.getEnd().y - charMetrics.getFontHeight());
      }
    } else {
      if (upwards) {
        selection.setStartY(selection.getStart().y + charMetrics.getFontHeight());
      } else {
        selection.setStartY(selection.getStart().y - charMetrics.getFontHeight());
      }
    }

    int direction = (upwards ? -1 : 1);
    callback.onScrollRequested(direction, upwards);
    return true;
  }

  /**
   * Scrolls the selection view up/down.
   * @param lines   The number of lines to scroll.
   * @param upwards Scroll upwards.
   */
  public void scrollLines(int lines, boolean upwards) {
    if (!canScroll(upwards)) {
      return;
    }

    if (mode == SelectionMode.paste) {
      setSelectionActive(false);
      if (callback != null) {
        callback.onSelectionChanged();
      }
    }

    // Shifts both ends by the requested lines in pixels, capped by the lines available:
    // cursorIndex upward and scrollOffset minus cursorIndex downward. Example: font height 20,
    // cursorIndex 3 and 5 lines upward move both Y values down by 60 px.
    int variableLines = 0;
    if (upwards) {
      if (lines > terminal.getDisplay().getCursorIndex()) {
        variableLines = charMetrics.getFontHeight() * (terminal.getDisplay().getCursorIndex());
      } else {
        variableLines = charMetrics.getFontHeight() * (lines);
      }
    } else {
      if (lines > terminal.getDisplay().getScrollOffset()-
          terminal.getDisplay().getCursorIndex()) {

        variableLines = charMetrics.getFontHeight() *
            (terminal.getDisplay().getScrollOffset() - terminal.getDisplay().getCursorIndex());
      } else {
        variableLines = charMetrics.getFontHeight() * lines;
      }
    }

    if (upwards) {
      selection.setStartY(selection.getStart().y + variableLines);
      selection.setEndY(selection.getEnd().y + variableLines);
    } else {
      selection.setStartY(selection.getStart().y - variableLines);
      selection.setEndY(selection.getEnd().y - variableLines);
    }
  }

  private boolean canScroll(boolean upwards) {
    int cursor = terminal.getDisplay().getCursorIndex();
    if (upwards) {
      if (cursor <= 0) {
        return false;
      }

    } else {
      // Scrolling down is allowed while cursorIndex is below scrollOffset.
      if  (cursor >= terminal.getDisplay().getScrollOffset()) {
        return false;
      }
    }
    return true;
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  /**
   * Returns the clipping area for the intended handle.
   * @param start Whether to return the area of the selection rather than of the cursor.
   * @return The clipping area.
   */
  public Rect getHandleRect(boolean start) {
    int clipRectLeft   = 0;
    int clipRectRight  = 0;
    int clipRectTop    = 0;
    int clipRectBottom = 0;
    int yOffset        = 0;

    if (offsetForFinger) {
      yOffset = (int) (density * 38.0f);
    }

    // For a selection, the rectangle spans from the start point to the end point; for the cursor,
    // it is zero wide and one line tall, centred on the cursor.
    if (start) {
      clipRectLeft   = selection.getStart().x;
      clipRectRight  = selection.getEnd().x;
      clipRectTop    = selection.getStart().y + yOffset;
      clipRectBottom = selection.getEnd().y + yOffset;
    } else {
      clipRectLeft = selection.getCursor().x;
      clipRectRight = selection.getCursor().x;
      clipRectTop = selection.getCursor().y - selection.getLineHeight()/2 + yOffset;
      clipRectBottom = selection.getCursor().y + selection.getLineHeight()/2 + yOffset;
    }

    Rect out = new Rect(clipRectLeft, clipRectTop, clipRectRight, clipRectBottom);
    return out;
  }
}
