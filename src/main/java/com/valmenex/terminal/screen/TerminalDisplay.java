/*
 * Holds the state of a character-cell terminal screen and applies terminal operations to it. There
 * are two ScreenBackBuffer instances, main and alternate, and activeBuffer is the one that cursor,
 * erase, scroll, attribute and reflow calls act on. Callers see screen-relative cursor rows, which
 * are turned into buffer rows by adding the buffer's screen offset; reflow and some scroll code
 * address buffer rows directly. Mutating calls mark the screen rows they touch in a flag array,
 * and getSnapshot turns those flags into a row list, copies only those rows and clears the flags
 * for the next round. Scroll margins and saved cursors each come in two sets, one used while the
 * main screen is active and one while the alternate screen is active, and drawing into full-size
 * and small-preview bitmaps is handed to a BitmapRenderer built around this object.
 */
package com.valmenex.terminal.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.valmenex.terminal.TerminalCallback;
import com.valmenex.terminal.buffer.CellAttributes;
import com.valmenex.terminal.buffer.ScreenBackBuffer;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.ColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.settings.TextAttributes;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Terminal screen state: buffers, cursor, margins, modes and rendering.
 */
public class TerminalDisplay {
    /**
     * Receives bell, cursor-position and refresh notifications; while it is null those
     * notifications are dropped.
     */
    protected TerminalCallbacks listener;
    /**
     * Receives output bytes and resize requests; while it is null, sendBytes and setColumnMode do
     * nothing and setAlternateScreen skips its size matching.
     */
    protected TerminalCallback callback;

    /**
     * Index 0 is the main screen and index 1 the alternate screen; both are created in initialize
     * with the same size.
     */
    protected ScreenBackBuffer[] buffers;
    /**
     * True while buffers[1] is active; it also picks which margin pair and which saved-cursor slot
     * the getters and setters use.
     */
    protected boolean alternateScreen;

    private final BitmapRenderer renderer;

    /**
     * Set by mode 20 in either setAnsiMode or setMode, and read here only through isLineFeedMode.
     */
    protected boolean lineFeedMode;
    /**
     * Switched by mode 25 through setDisplayEnabled.
     */
    protected boolean displayEnabled;
    /**
     * While true, writeChar drops input and notifyCursorMoved sends nothing; resize holds it for
     * the length of its reflow.
     */
    protected boolean paused;
    /**
     * Screen-relative rows, inclusive at both ends, used while the main screen is active;
     * resetState sets them to cover the whole screen.
     */
    protected int topMargin;
    protected int bottomMargin;

    // Set when DECCKM mode is changed
    protected boolean cursorViaCsi;

    private String windowTitle;
    private String iconName;

    // Reverse video features
    protected boolean reverseVideo;
    private boolean autoRedraw;

    // Rows changed since the last snapshot.
    protected CopyOnWriteArrayList<Integer> dirtyLines;
    /**
     * One flag per screen row, sized from getRows(); resize replaces it at the new height, which
     * is why markRowDirty checks bounds against its length.
     */
    private boolean[] dirtyRows;
    /**
     * The element of buffers that every cell operation here goes through; setAlternateScreen swaps
     * it.
     */
    protected ScreenBackBuffer activeBuffer;

    /**
     * Screen-relative cursor saved by saveCursor while the main screen is active.
     */
    protected int savedCursorColumn;
    protected int savedCursorRow;
    /**
     * Screen-relative cursor saved by saveCursor while the alternate screen is active.
     */
    protected int altSavedCursorColumn;
    protected int altSavedCursorRow;

    /**
     * Kept from the constructor and only read back by getPendingBytes.
     */
    protected byte[] pendingBytes;

    /**
     * Margin pair used while alternateScreen is true; entering the alternate screen copies the
     * main margins into it.
     */
    protected int savedTopMargin, savedBottomMargin;

    /**
     * Bitmaps returned by the renderer, kept so allocateBitmap receives the previous one on the
     * next call; setRenderMode drops them.
     */
    private Bitmap fullScreenBitmap;
    private Bitmap smallPreviewBitmap;

    /**
     * When false, notifyCursorMoved sends nothing regardless of listener or pause state.
     */
    private boolean notificationsEnabled = true;
    /**
     * Font size and cursor character passed to the renderer for full-screen frames and scaled down
     * for the preview; setCallback(TerminalSettings) replaces it.
     */
    private TerminalSettings size;

    /**
     * Construct a terminal display of the specified column and row dimensions.
     *
     * @param columns      Number of columns.
     * @param rows         Number of rows.
     * @param pendingBytes Bytes kept for later use.
     */
    public TerminalDisplay(int columns, int rows, byte[] pendingBytes) {
        // size and the buffers array must exist before initialize fills the array; the renderer is
        // built after the state is set up and is given this display.
        this.size = new TerminalSettings();
        this.autoRedraw = true;
        this.buffers = new ScreenBackBuffer[2];
        initialize(columns, rows);

        savedCursorColumn = 0;
        savedCursorRow = 0;

        altSavedCursorColumn = 0;
        altSavedCursorRow = 0;

        this.pendingBytes = pendingBytes;

        this.renderer = new BitmapRenderer(this);
    }

    /**
     * Return the active screen buffer
     *
     * @return the active screen buffer
     */
    public ScreenBackBuffer getActiveBuffer() {
        // Returns the live buffer, not a copy, so changes through it are seen by this display.
        return activeBuffer;
    }

    /**
     * Both buffers start at the same size and the main one is active; every row starts dirty so
     * the first snapshot carries the whole screen.
     */
    private void initialize(int cols, int rows) {
        this.buffers[0] = new ScreenBackBuffer(cols, rows);

        this.buffers[1] = new ScreenBackBuffer(cols, rows);

        this.activeBuffer = buffers[0];
        this.dirtyLines = new CopyOnWriteArrayList<Integer>();

        this.displayEnabled = true;

        // allocateDirtyRows and resetState read getRows() through activeBuffer, so they must
        // follow the assignment above.
        allocateDirtyRows();
        markAllDirty();
        resetState();
    }

    /**
     * Both margin pairs cover the full screen, e.g. 24 rows gives top 0 and bottom 23, so
     * isScrollRegionSet starts false.
     */
    private void resetState() {
        lineFeedMode = false;
        reverseVideo = false;
        alternateScreen = false;
        // setPaused(false) lets writeChar accept input right after construction.
        setPaused(false);
        topMargin = 0;
        bottomMargin = getRows() - 1;
        savedTopMargin = 0;
        savedBottomMargin = getRows() - 1;
    }

    protected void ringBell() {
        if (listener != null) {
            listener.onBell();
        }
    }

    /**
     * Rows outside 0 to length-1 are ignored, so callers may pass -1 or a row past the end; the
     * scroll methods pass topMargin - 1, which is -1 for a top margin of 0.
     */
    protected void markRowDirty(int row) {
        if (row >= 0 && row < dirtyRows.length) {
            dirtyRows[row] = true;
        }
    }

    /**
     * end is exclusive; when start is not below end nothing is marked.
     */
    protected void markRowsDirty(int start, int end) {
        for (int r = start; r < end; ++r) {
            markRowDirty(r);
        }
    }

    private void clearDirtyRows() {
        Arrays.fill(dirtyRows, false);
    }

    private void allocateDirtyRows() {
        this.dirtyRows = new boolean[getRows()];
    }

    private void markAllDirty() {
        Arrays.fill(dirtyRows, true);
    }

    /**
     * Rebuilds dirtyLines in ascending row order from the flags; it does not clear the flags,
     * getSnapshot does that next.
     */
    private void collectDirtyLines() {
        dirtyLines.clear();
        for (int i = 0; i < dirtyRows.length; ++i) {
            if (dirtyRows[i]) {
                dirtyLines.add(i);
            }
        }
    }

    /**
     * Returns true for any value 0 to 31 and for the two other listed values, even when no case
     * below handles it, so those codes are consumed without printing; false lets writeChar write
     * the character.
     */
    public boolean handleControlChar(int ch) {
        if (ch >= 0 && ch <= 31 || ch == 65533 || ch == 44975) {
            switch (ch) {
                // Control chars
                case 7:
                    ringBell();
                    break;
                // 8 is backspace; the buffer moves the cursor and the cursor row is then marked
                // for redraw.
                case 8:
                    activeBuffer.backspace(true);
                    markRowDirty(getCursorRow());
                    break;
                // 9 is a horizontal tab handled by the buffer's tab-stop table.
                case 9:
                    activeBuffer.nextTabStop();
                    markRowDirty(getCursorRow());
                    break;
                // 10, 11 and 12 (LF, VT, FF) all run the same line feed.
                case 10:
                case 11:
                case 12:
                    lineFeed();
                    break;
                // 13 is a carriage return, which only changes the column; writeChar marks the
                // cursor row afterwards.
                case 13:
                    activeBuffer.carriageReturn();
                    break;
                case 44975:
                    activeBuffer.backspace(false);
                    break;
                // 14 and 15 switch the inverse attribute on and off for characters written
                // afterwards.
                case 14:
                    activeBuffer.getAttributes().setInverse(true);
                    break;
                case 15:
                    activeBuffer.getAttributes().setInverse(false);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * At or below the bottom margin the screen scrolls instead of moving the cursor: with no
     * region and the cursor on the last row the buffer advances, and with a region the rows inside
     * it move up. Elsewhere the cursor moves down one row. Example: 24 rows and no region with the
     * cursor on row 23 advances the buffer; margins 5 to 10 with the cursor on 10 scrolls rows 5
     * to 10; cursor on 12 of 24 with margins 5 to 10 just moves to 13.
     */
    protected void lineFeed() {
        int cursorRow = getCursorRow();
        int bottomMargin = getBottomMargin();
        int topMargin = getTopMargin();
        if (cursorRow >= bottomMargin && (cursorRow >= getRows() - 1 || cursorRow <= getBottomMargin())) {
            if (!isScrollRegionSet()) {
                if (cursorRow >= getRows() - 1) {
                    activeBuffer.lineFeed();
                    // Sets the cursor back to the same screen row, converted with the buffer's
                    // screen offset as it is after the line feed.
                    setCursorRow(cursorRow);
                    // Clears the bottom row in buffer coordinates, screen row plus offset.
                    activeBuffer.clearLine(cursorRow + activeBuffer.getScreenOffset());
                    // Every visible row changed position, so all rows are redrawn.
                    markAllDirty();
                }
            } else {
                // A cursor on the bottom margin of a set region scrolls only that region.
                scrollRegionUp(isScrollRegionSet(), topMargin, bottomMargin);
            }
        } else {
            cursorRow += 1;
            setCursorRow(cursorRow);
        }
    }

    public synchronized ScreenSnapshot getSnapshot() {
        long[][] cells;
        int scrollOffset = activeBuffer.getScreenOffset();
        int row = 0;
        collectDirtyLines();
        clearDirtyRows();
        if (dirtyLines == null || dirtyLines.size() == 0) {
            cells = activeBuffer.getScreenLines();
        } else {
            // One entry per dirty row, in the same order as dirtyLines, so cells[i] belongs to the
            // i-th row number in the snapshot.
            cells =  new long[dirtyLines.size()][getColumns()];

            for (Integer r : dirtyLines) {
                cells[row++] = activeBuffer.getLineCopy(r + scrollOffset);
            }
        }
        return new ScreenSnapshot(dirtyLines.toArray(new Integer[dirtyLines.size()]), getRows(), getColumns(), cells);
    }

    public long[][] getCells() {
        return activeBuffer.getScreenLines();
    }

    public int getScrollOffset() {
        return activeBuffer.getScreenOffset();
    }

    public int getCursorIndex() {
        return activeBuffer.getShowScreenOffset();
    }

    public long[][] getAttributes() {
        return activeBuffer.copyBackBuffer();
    }

    /**
     * Input is dropped while paused. A printable character at the column equal to the column
     * count, one past the last cell, first wraps when autowrap is on: e.g. 80 columns with the
     * cursor at 80 does a carriage return and lineFeed, then writes at column 0 of the next row.
     * With autowrap off the buffer's writeChar receives it at column 80.
     */
    public void writeChar(char ch) {
        if (!paused) {
            if (!handleControlChar(ch)) {
                if (activeBuffer.cursorColumn == activeBuffer.columns) {
                    if (activeBuffer.isAutoWrap()) {
                        // Marks the row being left, since lineFeed may move the cursor or scroll
                        // before the character lands.
                        markRowDirty(activeBuffer.cursorRow - activeBuffer.screenOffset);
                        activeBuffer.carriageReturn();
                        lineFeed();
                    }
                }
                activeBuffer.writeChar(ch);
            }
            // Marks the cursor's screen row (buffer row minus offset) after control characters as
            // well as printed ones.
            markRowDirty(activeBuffer.cursorRow - activeBuffer.screenOffset);
        }
    }

    /**
     * Returns the viewed position (show offset) to the live screen offset, e.g. after looking back
     * through earlier lines.
     */
    public void scrollToBottom() {
        int showOffset = activeBuffer.getShowScreenOffset();
        int offset = activeBuffer.getScreenOffset();
        if (showOffset != offset) {
            activeBuffer.setShowScreenOffset(offset);
        }
    }

    public int getCursorColumn() {
        return activeBuffer.getCursorColumn();
    }

    /**
     * Clamps to 0 to columns-1, e.g. 85 on an 80-column screen becomes 79.
     */
    public void setCursorColumn(int col) {
        if (col < 0) {
            col = 0;
        }
        if (col >= getColumns()) {
            col = getColumns() - 1;
        }
        activeBuffer.setCursorColumn(col);
    }

    /**
     * Buffer row minus screen offset, e.g. buffer row 112 with offset 100 is screen row 12.
     */
    public int getCursorRow() {
        return activeBuffer.getCursorRow() - activeBuffer.getScreenOffset();
    }

    /**
     * Clamps to 0 to rows-1 and then adds the offset, e.g. -3 with offset 100 sets buffer row 100.
     */
    public void setCursorRow(int row) {
        int offset = activeBuffer.getScreenOffset();
        int rows = getRows();
        if (row < 0) {
            row = 0;
        }
        if (row >= rows) {
            row = rows - 1;
        }

        activeBuffer.setCursorRow(row + offset);
    }

    /**
     * True when the viewed position is the live screen, i.e. nothing is scrolled back.
     */
    public boolean isScrolledToBottom() {
        return activeBuffer.getShowScreenOffset() == activeBuffer.getScreenOffset();
    }

    public int getRows() {
        return activeBuffer.getRows();
    }

    public int getColumns() {
        return activeBuffer.getColumns();
    }

    public boolean isLineFeedMode() {
        return lineFeedMode;
    }

    /**
     * Moves the viewed position forward by amount, capped at the live offset, e.g. show 90, amount
     * 20, live 100 ends at 100.
     */
    public synchronized void moveCursorRight(int amount) {
        int rightPosition = activeBuffer.getShowScreenOffset() + amount;
        int bottomPosition = activeBuffer.getScreenOffset();
        if (rightPosition <= bottomPosition) {
            activeBuffer.setShowScreenOffset(rightPosition);
        } else {
            activeBuffer.setShowScreenOffset(bottomPosition);
        }
    }

    /**
     * Adds amount to the viewed position and floors the result at 0, e.g. show 5 with amount -8
     * gives 0.
     */
    public synchronized void moveCursorLeft(int amount) {
        int position = activeBuffer.getShowScreenOffset() + amount;
        if (position < 0) {
            position = 0;
        }
        activeBuffer.setShowScreenOffset(position);
    }

    /**
     * Returns the margin of the pair that belongs to the active screen.
     */
    public int getTopMargin() {
        int topMargin = this.alternateScreen ? savedTopMargin : this.topMargin;
        return topMargin;
    }

    /**
     * Same selection as getTopMargin, for the bottom margin.
     */
    protected int getBottomMargin() {
        int bottomMargin = this.alternateScreen ? savedBottomMargin : this.bottomMargin;
        return bottomMargin;
    }

    /**
     * Reports the screen-relative cursor and asks for a refresh only when notifications are
     * enabled, the display is not paused and a listener is set.
     */
    public void notifyCursorMoved() {
        if (notificationsEnabled) {
            if (!isPaused()) {
                if (listener != null) {
                    listener.onScroll(getCursorColumn(), getCursorRow());
                    listener.onRefresh();
                }
            }
        }
    }

    public boolean isReverseVideo() {
        return reverseVideo;
    }

    public boolean isAlternateScreen() {
        return alternateScreen;
    }

    public void setListener(TerminalCallbacks listener) {
        this.listener = listener;
    }

    public void setCallback(TerminalCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears each visible row, buffer rows offset to offset + rows - 1; it marks nothing dirty, so
     * setMode marks the rows after calling it.
     */
    protected void insertBlankLines() {
        int offset = activeBuffer.getScreenOffset();
        for (int i = offset; i < getRows() + offset; i++) {
            activeBuffer.clearLine(i);
        }
    }

    /**
     * Pauses input during the rewrite. Column reflow runs before the row change; note the two
     * helpers take columns and rows in opposite order. An exception from either is printed and the
     * cursor, dirty flags and saved cursor are still adjusted. The flag array is rebuilt because
     * reflowGrow changes getRows(); the alternate screen starts clean while the main screen is
     * fully redrawn.
     */
    public void resize(int rows, int columns) {
        setPaused(true);
        int prevRows = getRows();
        int prevColumns = getColumns();
        int offset = activeBuffer.getScreenOffset();
        try {
            reflowShrink(columns, rows, prevRows, prevColumns, offset);
            reflowGrow(rows, columns, prevRows, prevColumns, offset);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();
        // Clamps the cursor to the new size, e.g. cursor row 22 with 20 new rows becomes 19;
        // setCursorRow clamps again against getRows().
        if (cursorRow >= rows) {
            cursorRow = rows - 1;
        }
        if (cursorColumn >= columns) {
            cursorColumn = columns - 1;
        }
        setCursorColumn(cursorColumn);
        setCursorRow(cursorRow);

        allocateDirtyRows();
        if (isAlternateScreen()) {
            clearDirtyRows();
        } else {
            markAllDirty();
        }

        setPaused(false);

        // Only the saved slot of the active screen is clamped, and only when strictly greater than
        // the new size; a saved column equal to columns is left as it is.
        if (getSavedCursorColumn() > columns) {
            setSavedCursorColumn(columns - 1);
        }
        if (getSavedCursorRow() > rows) {
            setSavedCursorRow(rows - 1);
        }
    }

    /**
     * Shrinking the main screen with the cursor below the new last row advances the screen offset
     * one line per removed row and keeps the view on the live screen, e.g. 24 to 20 rows with the
     * cursor on 22 adds 4 to the offset. Shrinking the alternate screen calls removeLine for the
     * rows past the new height. Growing adds blank lines only when the width is unchanged or on
     * the alternate screen.
     */
    private void reflowGrow(int rows, int columns, int prevRows, int prevColumns, int offset) {
        if (rows < prevRows) {
            if (!isAlternateScreen()) {
                if (getCursorRow() >= rows) {
                    for (int i = rows; i < prevRows; i++) {
                        // shift the screen offset down by one line
                        activeBuffer.incrementScreenOffset();
                        // Keeps the viewed position on the live screen after each step.
                        activeBuffer.setShowScreenOffset(activeBuffer.getScreenOffset());
                    }
                }
            } else {
                for (int i = rows; i < prevRows; i++) {
                    activeBuffer.removeLine(i + offset);
                }
            }
        } else if (rows > prevRows && (columns == prevColumns || this.isAlternateScreen())) {
            for (int i = prevRows; i < rows; i++) {
                activeBuffer.setLine(i + offset, activeBuffer.copyBlankLine(columns));
            }
        }
        // Margins go through the setters so they land in the pair of the active screen, covering
        // the whole new height.
        setTopMargin(0);
        setBottomMargin(rows - 1);
        // The buffer's row count changes only after the lines are in place; getRows() reports the
        // new height from here on.
        activeBuffer.setRows(rows);
    }

    /**
     * Rewraps lines for a new column count. The dirty bit in cell 0 marks a line as the
     * continuation of the line above it; this method sets it on tails it creates and reads it to
     * join them back. Narrowing or widening the main screen walks every buffer line, including
     * those above the visible screen, while the alternate screen only has its visible rows
     * truncated or padded. Cells equal to 32 or 0 count as blank when deciding whether a cut-off
     * part holds text.
     */
    private void reflowShrink(int columns, int rows, int prevRows, int prevColumns, int offset) {
        if (columns < prevColumns) {
            if (!isAlternateScreen()) {
                long line[], nextLine[], newLine[], trimmedLine[];
                for (int i = 0; i < activeBuffer.getTotalLines() - 1; i++) {
                    line = activeBuffer.getLine(i);
                    nextLine = activeBuffer.getLine(i + 1);
                    newLine = activeBuffer.copyBlankLine(columns);

                    // The next line is not a continuation. Example for 100 to 80 columns: cells 0
                    // to 79 stay on this line and cells 80 to 99 go into a tail sized max(20, 80)
                    // = 80 cells.
                    if (!CellAttributes.isDirty(nextLine[0])) {
                        trimmedLine = activeBuffer.copyBlankLine(line.length - columns < columns ? columns : line.length - columns);
                        System.arraycopy(line, 0, newLine, 0, columns);
                        System.arraycopy(line, columns, trimmedLine, 0, line.length - columns);
                        activeBuffer.setLine(i, newLine);
                        int len = trimmedLine.length;
                        // The tail is kept only if at least one of its cells is non-blank; an
                        // all-blank tail is dropped.
                        for (int j = 0; j < len; j++) {
                            if (trimmedLine[j] == 32L || trimmedLine[j] == 0L) {
                                continue;
                            }
                            // The cut-off part has text: keep it as a wrapped line
                            trimmedLine[0] = CellAttributes.withDirty(trimmedLine[0], true);
                            // Inserting the tail shifts later lines down, so the cursor row and
                            // screen offset move by one line below.
                            activeBuffer.replaceLine(i + 1, trimmedLine);
                            // The cursor row is raised by one unless line i itself is the cursor's
                            // buffer row.
                            if (i != activeBuffer.getCursorRow()) {
                                activeBuffer.setCursorRow(activeBuffer.getCursorRow() + 1);
                            }
                            activeBuffer.incrementScreenOffset();
                            activeBuffer.setShowScreenOffset(this.getScrollOffset());
                            break;
                        }
                    } else {
                        //0th element stores dirty flag
                        nextLine[0] = CellAttributes.withDirty(nextLine[0], false);
                        trimmedLine = activeBuffer.copyBlankLine(nextLine.length + line.length - columns);

                        System.arraycopy(line, 0, newLine, 0, columns);
                        System.arraycopy(line, columns, trimmedLine, 0, line.length - columns);
                        System.arraycopy(nextLine, 0, trimmedLine, line.length - columns, nextLine.length);
                        trimmedLine[0] = CellAttributes.withDirty(trimmedLine[0], true);
                        activeBuffer.setLine(i, newLine);
                        activeBuffer.setLine(i + 1, trimmedLine);
                    }
                }
                //last line
                line = activeBuffer.getLine(activeBuffer.getTotalLines() - 1);
                newLine = activeBuffer.copyBlankLine(columns);
                trimmedLine = activeBuffer.copyBlankLine(line.length - columns < columns ? columns : line.length - columns);

                System.arraycopy(line, 0, newLine, 0, columns);
                System.arraycopy(line, columns, trimmedLine, 0, line.length - columns);
                activeBuffer.setLine(activeBuffer.getTotalLines() - 1, newLine);
                // Scans only the prevColumns - columns cells that were cut off.
                for (int i = 0; i < prevColumns - columns; i++) {
                    if (trimmedLine[i] == 32L || trimmedLine[i] == 0L) {
                        continue;
                    }
                    trimmedLine[0] = CellAttributes.withDirty(trimmedLine[0], true);

                    if (activeBuffer.getTotalLines() - 1 != activeBuffer.getCursorRow()) {
                        activeBuffer.setCursorRow(activeBuffer.getCursorRow() + 1);
                    }
                    activeBuffer.replaceLine(activeBuffer.getTotalLines(), trimmedLine);
                    activeBuffer.incrementScreenOffset();
                    activeBuffer.setShowScreenOffset(this.getScrollOffset());
                    break;
                }
            } else {
                //truncating alternate screen lines
                long[] line;
                long[] newLine;
                for (int i = 0; i < prevRows; i++) {
                    line = activeBuffer.getLine(offset + i);
                    newLine = activeBuffer.copyBlankLine(columns);
                    System.arraycopy(line, 0, newLine, 0, columns);
                    activeBuffer.setLine(offset + i, newLine);
                }
            }
        } else if (prevColumns < columns) {
            // The alternate screen keeps min(line length, columns) cells and pads the rest with
            // blanks.
            if (isAlternateScreen()) {
                long line[], newLine[];
                for (int i = 0; i < prevRows; i++) {
                    line = activeBuffer.getLine(offset + i);
                    newLine = activeBuffer.copyBlankLine(columns);
                    System.arraycopy(line, 0, newLine, 0, line.length < columns ? line.length : columns);
                    activeBuffer.setLine(offset + i, newLine);
                }
            } else {
                long[] line, nextLine, newLine;
                for (int i = 0; i < activeBuffer.getTotalLines() - 1; i++) {
                    line = activeBuffer.getLine(i);
                    nextLine = activeBuffer.getLine(i + 1);
                    // The next line continues this one and may be pulled back up.
                    if (CellAttributes.isDirty(nextLine[0])) {
                        // shrinkOffset ends as the index of the last non-blank cell of the next
                        // line, checking down to index 1; e.g. text through index 9 gives 9, so 10
                        // cells move.
                        int size = nextLine.length - 1;
                        int shrinkOffset = 0;
                        for (int j = size; j > 0; j--) {
                            if (nextLine[j] == 32L || nextLine[j] == 0L) {
                                continue;
                            }
                            shrinkOffset = j;
                            break;
                        }
                        newLine = activeBuffer.copyBlankLine(columns);
                        nextLine[0] = CellAttributes.withDirty(nextLine[0], false);
                        // The continued text fits: example 80 to 120 columns with 10 cells gives
                        // 80 + 10 <= 120, so both join on one line and the continuation is
                        // removed, moving cursor and offset back one.
                        if (prevColumns + shrinkOffset + 1 <= columns) {
                            System.arraycopy(line, 0, newLine, 0, prevColumns);
                            System.arraycopy(nextLine, 0, newLine, prevColumns, shrinkOffset + 1);
                            activeBuffer.setLine(i, newLine);
                            activeBuffer.removeLine(i + 1);
                            if (i != activeBuffer.getCursorRow()) {
                                activeBuffer.setCursorRow(activeBuffer.getCursorRow() - 1);
                            }
                            activeBuffer.decrementScreenOffset();
                            activeBuffer.setShowScreenOffset(this.getScrollOffset());
                        } else {
                            long[] trimmedLine = activeBuffer.copyBlankLine(columns);
                            System.arraycopy(line, 0, newLine, 0, prevColumns);
                            System.arraycopy(nextLine, 0, newLine, prevColumns, columns - prevColumns);
                            System.arraycopy(nextLine, columns - prevColumns, trimmedLine, 0, shrinkOffset - columns + prevColumns + 1);
                            trimmedLine[0] = CellAttributes.withDirty(trimmedLine[0], true);
                            activeBuffer.setLine(i, newLine);
                            activeBuffer.setLine(i + 1, trimmedLine);
                        }
                    } else {
                        // A line without a continuation is padded with blanks to the new width.
                        newLine = activeBuffer.copyBlankLine(columns);
                        System.arraycopy(line, 0, newLine, 0, line.length);
                        activeBuffer.setLine(i, newLine);
                    }
                }
                // The last line has no next line, so it is only padded.
                line = activeBuffer.getLine(activeBuffer.getTotalLines() - 1);
                newLine = activeBuffer.copyBlankLine(columns);
                System.arraycopy(line, 0, newLine, 0, line.length);
                activeBuffer.setLine(activeBuffer.getTotalLines() - 1, newLine);
            }
        }
        // The buffer's column count changes only after every line has been rewritten.
        activeBuffer.setColumns(columns);
    }

    /**
     * Writes the buffer field directly, without the clamping done for cursor rows.
     */
    public void setScrollOffset(int offset) {
        activeBuffer.screenOffset = offset;
    }

    @Override
    public String toString() {
        String builder = getClass().getName() + "\r\n" +
                this.activeBuffer.toString();
        return builder;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isDisplayEnabled() {
        return displayEnabled;
    }

    /**
     * Switches between the main and the alternate screen buffer.
     *
     * @param alternate
     */
    protected final void setAlternateScreen(boolean alternate) {
        // Does nothing when the screen is already in the requested state.
        if (alternateScreen != alternate) {
            alternateScreen = alternate;
            if (alternate) {
                activeBuffer = buffers[1];
                if ((buffers[1].getColumns() != buffers[0].getColumns()) ||
                        (buffers[1].getRows() != buffers[0].getRows())) {
                    if (callback != null) {
                        // activeBuffer is already the alternate buffer here, so resize brings it
                        // to the main buffer's size; this only happens when a callback is set.
                        resize(buffers[0].getRows(), buffers[0].getColumns());
                    }
                }
                // alternateScreen is already true, so margins written by resize went to the saved
                // pair; these lines then replace them with the main margins.
                this.savedTopMargin = this.topMargin;
                this.savedBottomMargin = this.bottomMargin;
                // The alternate screen starts with no rows marked.
                clearDirtyRows();
            } else {
                activeBuffer = buffers[0];
                if ((buffers[0].getColumns() != buffers[1].getColumns()) ||
                        (buffers[0].getRows() != buffers[1].getRows())) {
                    if (callback != null) {
                        // After the switch back, resize brings the main buffer to the alternate
                        // buffer's size.
                        resize(buffers[1].getRows(), buffers[1].getColumns());
                    }
                }
                // The main screen's content is redrawn in full after leaving the alternate screen.
                markAllDirty();
            }
        }
    }

    /**
     * True when the margins differ from the full screen, e.g. 24 rows with margins 0 and 23 gives
     * false, 2 and 23 gives true.
     */
    protected boolean isScrollRegionSet() {
        return (getTopMargin() != 0 || getBottomMargin() != getRows() - 1);
    }

    /**
     * Kind 0 erases from the cursor to the end of its row and then the rows below through the
     * bottom margin; kind 1 erases from the top margin through the cursor; kind 2 erases every
     * row; other kinds do nothing. Example kind 0, cursor column 10 row 5, bottom margin 23, 80
     * columns: 70 cells of row 5, then rows 6 to 23, and rows 5 to 23 are marked.
     */
    public void eraseInDisplay(int kind) {
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();
        int topMargin = getTopMargin();
        int bottomMargin = getBottomMargin();
        try {
            switch (kind) {
                case 0: // erase from cursor to bottom margin
                    activeBuffer.selectiveErase(cursorColumn, cursorRow,
                            getColumns() - cursorColumn, 1);
                    activeBuffer.selectiveErase(0, cursorRow + 1, getColumns(),
                            bottomMargin - cursorRow);
                    markRowsDirty(cursorRow, bottomMargin + 1);
                    break;
                case 1: // erase from top margin to cursor
                    activeBuffer.selectiveErase(0, cursorRow,
                            cursorColumn + 1, 1);
                    activeBuffer.selectiveErase(0, topMargin, getColumns(),
                            cursorRow - topMargin);
                    markRowsDirty(0, cursorRow);
                    break;
                case 2: // erase all
                    activeBuffer.selectiveErase(0, 0, getColumns(), getRows());
                    markRowsDirty(0, getRows());
                    break;
            }
        } catch (Exception e) {
            // A failure is reported and logged with the cursor and margins instead of being thrown
            // to the caller.
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            Log.e("args:", String.format("Cursor: (%d:%d) Scroll regions: %d %d", cursorColumn, cursorRow, topMargin, bottomMargin));
            e.printStackTrace();
        }

    }

    /**
     * Erases cells selStart up to but not including selEnd on the cursor row; e.g. mode 1 with the
     * cursor at column 9 erases 10 cells. An unknown mode leaves both at 0, so zero cells are
     * erased.
     */
    public void eraseInLine(int mode) {
        int selStart = 0;
        int selEnd = 0;
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();

        switch (mode) {
            case 0: //from cursor to end of line
                selStart = cursorColumn;
                selEnd = getColumns();
                break;
            case 1:
                selStart = 0;
                selEnd = cursorColumn + 1;
                break;
            case 2:
                selStart = 0;
                selEnd = getColumns();
        }
        activeBuffer.selectiveErase(selStart, cursorRow, selEnd - selStart, 1);
        markRowDirty(cursorRow);
    }

    /**
     * The column is clamped to the screen. With hmode 2 the row is always held inside the margins;
     * with any other nonzero hmode only on the side the cursor is already inside. Example margins
     * 5 to 15 and target row 20: hmode 2 gives 15, while hmode 1 with the cursor on 18 keeps 20.
     * The row is then clamped to the screen, and both old and new rows are marked.
     */
    public void moveCursorTo(int column, int row, int hmode) {
        int cursorRow = getCursorRow();
        int topMargin = getTopMargin();
        int bottomMargin = getBottomMargin();

        if (column < 0) {
            column = 0;
        }
        if (column >= getColumns()) {
            column = getColumns() - 1;
        }

        // Keep the row inside the scrolling region when hmode is set
        if (hmode != 0) {
            if ((cursorRow >= topMargin) || (hmode == 2)) {
                if (row < topMargin) {
                    row = topMargin;
                }
            }
            // Do not let the cursor escape the scrolling area
            if ((cursorRow <= bottomMargin) || (hmode == 2)) {
                if (row > bottomMargin) {
                    row = bottomMargin;
                }
            }
        }
        if (row < 0) {
            row = 0;
        }
        if (row >= getRows()) {
            row = getRows() - 1;
        }

        setCursorColumn(column);
        setCursorRow(row);
        markRowDirty(cursorRow);
        markRowDirty(row);
    }

    /**
     * The cursor goes to column 0; on the bottom margin the region scrolls up, otherwise it moves
     * down one row unless it is on the last screen row, where it stays.
     */
    public void cursorDownOrScroll() {
        int cursorRow;
        setCursorColumn(0);
        cursorRow = getCursorRow();
        if (cursorRow == getBottomMargin()) {
            this.scrollRegionUp(isScrollRegionSet(), getTopMargin(), getBottomMargin());
        } else {
            if (cursorRow < getRows() - 1) {
                markRowDirty(cursorRow);
                setCursorRow(++cursorRow);
                markRowDirty(cursorRow);
            }
        }
    }

    // Set margin positions. The cursor moves to the upper-left corner.
    public void setScrollRegion(int top, int bot) {
        Log.d("TerminalDisplay", String.format("setMargins(int top = %d, int bot = %d)", top, bot));
        // bot is clamped to the last row, and a region needs at least two rows. Example with 24
        // rows: (5, 30) becomes 5 to 23, while (7, 7) resets the main margins to 0 and 23.
        if (bot >= getRows()) {
            bot = getRows() - 1;
        }
        if ((bot - top) > 0) {
            setTopMargin(top);
            setBottomMargin(bot);
            setCursorColumn(0);
            // DECOM constraints
            setCursorRow(activeBuffer.isReverseVideo() ? topMargin : 0);
        } else {
            // invalid region: reset margins
            topMargin = 0;
            bottomMargin = getRows() - 1;
            setCursorColumn(0);
            setCursorRow(0);
        }
    }

    /**
     * On the margin in the direction of travel the region scrolls instead of moving the cursor;
     * elsewhere the cursor moves one row through moveCursorTo without margin limits.
     */
    public void moveCursorVertically(boolean up) {
        int cursorRow = getCursorRow();
        int newRow = cursorRow;
        if (up) {
            if (cursorRow == getTopMargin()) {
                scrollRegionDown(isScrollRegionSet(), getTopMargin(), getBottomMargin());
            } else {
                --newRow;
                moveCursorTo(getCursorColumn(), newRow, 0);
            }
        } else {
            if (cursorRow == getBottomMargin()) {
                scrollRegionUp(isScrollRegionSet(), getTopMargin(), getBottomMargin());
            } else {
                ++newRow;
                moveCursorTo(getCursorColumn(), newRow, 0);
            }
        }
    }

    /**
     * Copies rows from the bottom upwards so each row is read before it is overwritten. Example
     * margins 2 and 5: row 4 goes to 5, 3 to 4, 2 to 3, and row 2 gets a fresh line. Nothing
     * happens when top is not above bottom.
     */
    protected void scrollRegionDown(boolean decsc, int topMargin, int bottomMargin) {
        int row;
        long[] line;
        int offset = activeBuffer.getScreenOffset();
        if (topMargin < bottomMargin) {
            for (row = bottomMargin - 1; row >= topMargin; --row) {
                int dest = offset + row + 1;
                line = activeBuffer.getLine(offset + row);
                activeBuffer.clearLine(dest);
                activeBuffer.setLine(dest, line);
            }
            activeBuffer.setLine(offset + topMargin, activeBuffer.createAttributeLine(getColumns()));
            // topMargin - 1 is -1 for a top margin of 0 and is then skipped by markRowDirty.
            markRowsDirty(topMargin - 1, bottomMargin + 1);
        }
    }

    /**
     * Copies rows from the top downwards so each is read before it is overwritten. Example margins
     * 2 and 5: row 3 goes to 2, 4 to 3, 5 to 4, and row 5 gets a fresh line. With equal margins
     * only that row is replaced.
     */
    protected void scrollRegionUp(boolean decsc, int topMargin, int bottomMargin) {
        int row;
        long[] line;
        int offset = activeBuffer.getScreenOffset();
        for (row = topMargin + 1; row < bottomMargin + 1; ++row) {
            int dest = offset + row;
            line = activeBuffer.getLine(dest);
            activeBuffer.clearLine(dest);
            activeBuffer.setLine(dest - 1, line);
        }
        activeBuffer.setLine(offset + bottomMargin, activeBuffer.createAttributeLine(getColumns()));
        markRowsDirty(topMargin - 1, bottomMargin + 1);
    }

    /**
     * True only for 38 and 48, the codes that take extra arguments in applySgr.
     */
    private static final boolean isExtendedColorCode(int colorCode) {
        return (colorCode == 38 || colorCode == 48);
    }

    /**
     * Accepts 30 to 39 and 90 to 97.
     */
    private static final boolean isForegroundCode(int colorCode) {
        return (30 <= colorCode && colorCode <= 39) || (90 <= colorCode && colorCode <= 97);
    }

    /**
     * Accepts 40 to 49 and 100 to 107.
     */
    private static final boolean isBackgroundCode(int colorCode) {
        return (40 <= colorCode && colorCode <= 49) || (100 <= colorCode && colorCode <= 107);
    }

    /**
     * Maps 30 to 37 onto 0 to 7 and 90 to 97 onto 8 to 15, e.g. 94 gives 12; 39 and any other
     * value give -1.
     */
    private static final int toForegroundIndex(int colorCode) {
        if (colorCode == 39) {
            return -1;
        } else if (30 <= colorCode && colorCode <= 37) {
            return colorCode - 30;
        } else if (90 <= colorCode && colorCode <= 97) {
            return (colorCode - 90) + 8;
        }
        return -1;
    }

    /**
     * Maps 40 to 47 onto 0 to 7 and 100 to 107 onto 8 to 15, e.g. 101 gives 9; 49 and any other
     * value give -1.
     */
    private static final int toBackgroundIndex(int colorCode) {
        if (colorCode == 49) {
            return -1;
        } else if (40 <= colorCode && colorCode <= 47) {
            return colorCode - 40;
        } else if (100 <= colorCode && colorCode <= 107) {
            return (colorCode - 100) + 8;
        }
        return -1;
    }

    /**
     * An empty array resets the attributes. Otherwise indices 0 through nArgs inclusive are read,
     * so nArgs is the last valid index, not a count; e.g. {1, 4} with nArgs 1 sets bold and
     * underline. Values outside the listed cases and the color ranges are ignored.
     */
    public void applySgr(int[] remainingArgs, int nArgs) {
        TextAttributes textAttributes = this.activeBuffer.getAttributes();
        if (remainingArgs.length == 0) {
            textAttributes.reset();
        } else {
            for (int j = 0; j <= nArgs; j++) {
                int value = remainingArgs[j];
                boolean foreground, background;
                switch (value) {
                    case 0:
                        textAttributes.reset();
                        break;
                    case -1:
                        textAttributes.reset();
                        break;
                    case 1:
                        textAttributes.setBold(true);
                        break;
                    case 21:
                        textAttributes.setBold(false);
                        break;
                    case 22:
                        textAttributes.setBold(false);
                        break;
                    case 4:
                        textAttributes.setUnderline(true);
                        break;
                    case 24:
                        textAttributes.setUnderline(false);
                        break;
                    case 5:
                        textAttributes.setDim(true);
                        break;
                    case 6:
                        textAttributes.setBlink(true);
                        break;
                    case 7:
                        textAttributes.setHighlight(true);
                        break;
                    case 10:
                        textAttributes.setInverse(false);
                        break;
                    case 11:
                        textAttributes.setInverse(true);
                        break;
                    case 25: //blink off
                        textAttributes.setBlink(false);
                        textAttributes.setDim(false);
                        break;
                    case 27: //inverse off
                        textAttributes.setHighlight(false);
                        break;
                    default:
                        foreground = isForegroundCode(value);
                        background = isBackgroundCode(value);
                        if (foreground || background) {
                            if (isExtendedColorCode(value)) {
                                // Extended colors read ahead and advance j, so the loop skips what
                                // they consume; e.g. {38, 5, 196} with nArgs 2 applies 196 and
                                // ends. When the value after 38 or 48 is not 5, only that one
                                // argument is consumed.
                                value = remainingArgs[++j];
                                if (remainingArgs[j] == 5) {
                                    value = remainingArgs[++j];
                                    if (foreground) {
                                        textAttributes.setBackColor(value);
                                    } else {
                                        textAttributes.setFontColor(value);
                                    }
                                }
                            } else {
                                if (foreground) {
                                    value = toForegroundIndex(value);
                                    textAttributes.setBackColor(value);
                                } else {
                                    value = toBackgroundIndex(value);
                                    textAttributes.setFontColor(value);
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Stores the screen-relative cursor in the slot that belongs to the active screen.
     */
    public void saveCursor() {
        if (!alternateScreen) {
            savedCursorColumn = getCursorColumn();
            savedCursorRow = getCursorRow();
        } else {
            altSavedCursorColumn = getCursorColumn();
            altSavedCursorRow = getCursorRow();
        }
    }

    /**
     * Restores through the setters, so a saved position larger than the current screen is clamped.
     */
    public void restoreCursor() {
        if (!alternateScreen) {
            setCursorColumn(savedCursorColumn);
            setCursorRow(savedCursorRow);
        } else {
            setCursorColumn(altSavedCursorColumn);
            setCursorRow(altSavedCursorRow);
        }
    }

    /**
     * The private saved-cursor accessors below pick the slot of the active screen, as saveCursor
     * and restoreCursor do.
     */
    private void setSavedCursorRow(int savedCursorRow) {
        if (!alternateScreen) {
            this.savedCursorRow = savedCursorRow;
        } else {
            this.altSavedCursorRow = savedCursorRow;
        }
    }

    private int getSavedCursorRow() {
        return !alternateScreen ? savedCursorRow : altSavedCursorRow;
    }

    private void setSavedCursorColumn(int savedCursorColumn) {
        if (!alternateScreen) {
            this.savedCursorColumn = savedCursorColumn;
        } else {
            this.altSavedCursorColumn = savedCursorColumn;
        }
    }

    private int getSavedCursorColumn() {
        return !alternateScreen ? savedCursorColumn : altSavedCursorColumn;
    }

    /**
     * Mode 4 switches the buffer's insert mode, mode 20 sets lineFeedMode, mode 2 is only logged
     * and other modes are ignored.
     */
    public void setAnsiMode(int type, boolean mode) {
        switch (type) {
            case 2:
                Log.d("Switch to V52 mode", String.valueOf(mode));
                break;
            case 4:
                this.setBufferFlag(mode);
                Log.d("setMode", String.format("Smooth scrolling = %s", String.valueOf(mode)));
                break;
            case 20:
                Log.d("setMode", String.format("Set line feed to: %s", String.valueOf(mode)));
                lineFeedMode = mode;
                break;
        }
    }

    /**
     * Replaces each visible row with a new line from createTestLine and marks screen rows 0 to
     * rows-1.
     */
    public void clearScreen() {
        int offset = activeBuffer.getScreenOffset();
        int i = 0;

        for (int k = offset; k < getRows() + offset; k++) {
            activeBuffer.setLine(k, activeBuffer.createTestLine(getColumns()));
            markRowDirty(i);
            i++;
        }
    }

    /**
     * Clear tab stops.
     */
    public void clearTabStops(int mode) {
        // Mode 0 clears the stop at the cursor column, mode 3 clears all stops, other modes do
        // nothing.
        switch (mode) {
            case 0:
                this.clearTabAtCursor();
                break;
            case 3:
                this.clearAllTabs();
                break;
        }
    }

    private void clearTabAtCursor() {
        int cursorColumn = this.getCursorColumn();
        // The cursor column can equal the column count after a full line, so this check keeps the
        // index inside the table.
        if (cursorColumn < this.getColumns()) {
            ScreenBackBuffer screenBackBuffer = this.activeBuffer;
            boolean[] tabs = screenBackBuffer.getTabStops();
            tabs[cursorColumn] = false;
        }
    }

    private void clearAllTabs() {
        ScreenBackBuffer screenBackBuffer = this.activeBuffer;
        boolean[] tabs = screenBackBuffer.getTabStops();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = false;
        }
    }

    /**
     * Takes a 1-based row, e.g. 1 gives screen row 0; setCursorRow clamps out-of-range values.
     */
    public void moveToRow(int dest) {
        setCursorRow(dest - 1);
    }

    /**
     * Moves by a signed number of rows, clamped to the screen.
     */
    public void moveRowRelative(int dest) {
        setCursorRow(getCursorRow() + dest);
    }

    public void setTabStopAtCursor() {
        int cursorColumn = getCursorColumn();
        ScreenBackBuffer screenBackBuffer = activeBuffer;
        boolean[] tabs = screenBackBuffer.getTabStops();
        tabs[cursorColumn] = true;
    }

    /**
     * Request 5 sends a fixed status reply. Request 6 reports the cursor 1-based as ESC [ row ;
     * column R, with a ? after the bracket when decPrivate is set; while the buffer's
     * isReverseVideo flag (set by mode 6) is on the row counts from the top margin. Example:
     * column 9, row 4, top margin 2 with the flag on gives ESC[3;10R. Locale.US keeps the digits
     * ASCII.
     */
    public void reportDeviceStatus(int what, boolean decPrivate) {
        byte[] output;
        switch (what) {
            case 5:
                this.sendBytes(EscapeCodes.DEVICE_OK_RESPONSE);
                break;
            case 6:
                int cursorColumn = getCursorColumn() + 1;
                int cursorRow = activeBuffer.isReverseVideo() ? getCursorRow() - getTopMargin() + 1 : getCursorRow() + 1;
                output = (decPrivate ? String.format(Locale.US, ("%c[?%d;%dR"), '\u001b', cursorRow, cursorColumn) :
                        String.format(Locale.US, ("%c[%d;%dR"), '\u001b', cursorRow, cursorColumn)).getBytes();
                this.sendBytes(output);
                break;
        }
    }

    /**
     * Output is dropped when no callback is set.
     */
    public void sendBytes(byte[] bytes) {
        if (callback != null) {
            this.callback.onOutput(bytes);
        }
    }

    /**
     * Asks the callback for 132 columns when mode is true or 80 when false, keeping the row count;
     * this display itself is not resized here.
     */
    private void setColumnMode(boolean mode) {
        int rows = getRows();
        int columns = mode ? 132 : 80;
        if (callback != null) {
            this.callback.onResize(rows, columns);
        }
    }

    /**
     * Handles DEC private modes. Modes 2, 4 and 8 only log, and values with no case are ignored.
     */
    public void setMode(int type, boolean mode) {
        switch (type) {
            case 1: //DECCKM
                this.cursorViaCsi = mode;
                Log.d("setMode", String.format("Control cursor via CSI = %s", String.valueOf(mode)));
                break;
            case 2: //DECANM
                Log.d("Switch to V52 mode", String.valueOf(mode));
                break;
            case 3: //DECCOLM
                // Writes the main margin fields directly, then homes the cursor and clears the
                // visible rows before asking for the new width.
                this.topMargin = 0;
                this.bottomMargin = getRows() - 1;
                this.moveCursorTo(0, 0, 0);
                this.insertBlankLines();

                if (mode) {
                    Log.d("setMode", String.format("Set size to 132"));
                } else {
                    Log.d("setMode", String.format("Set size to 80"));
                }
                markRowsDirty(0, getRows());
                this.setColumnMode(mode);
                break;
            case 4: // DECSCLM
                Log.d("setMode", String.format("Smooth scrolling = %s", String.valueOf(mode)));
                break;
            case 5: // DECSCNM
                Log.d("setMode", String.format("Reverse video = %s", String.valueOf(mode)));
                reverseVideo = mode;
                markRowsDirty(0, getRows());
                break;
            case 6: // DECOM
                Log.d("setMode", String.format("Indepent lines on screen = %s", String.valueOf(mode)));
                // Sets the buffer's flag that reportDeviceStatus and setScrollRegion read, then
                // homes the cursor to the top margin or row 0.
                activeBuffer.setReverseVideo(mode);
                if (mode) {
                    setCursorRow(getTopMargin());
                } else {
                    setCursorRow(0);
                }
                setCursorColumn(0);
                break;
            case 7: // DECAWM
                Log.d("setMode", String.format("SetAutoWrapLineMode = %s", String.valueOf(mode)));
                this.activeBuffer.setAutoWrap(mode);
                break;
            case 8: // DECARM
                Log.d("setMode", String.format("Set auto-repeate mode = %s", String.valueOf(mode)));
                break;
            case 20:
                Log.d("setMode", String.format("Set line feed to: %s", String.valueOf(mode)));
                lineFeedMode = mode;
                break;
            case 25:
                this.setDisplayEnabled(mode);
                break;
            case 47:
                Log.d("setMode", String.format("Alternate screen using = %s", String.valueOf(mode)));
                this.setAlternateScreen(mode);
                break;
            case 1047:
                Log.d("setMode", String.format("Alternate screen using with clearing= %s", String.valueOf(mode)));
                // When leaving, the alternate region is erased before the switch, while
                // activeBuffer is still the alternate buffer.
                if (!mode) {
                    if (alternateScreen) {
                        activeBuffer.selectiveErase(0, getTopMargin(), getColumns(), getBottomMargin() - getTopMargin() + 1);
                        markRowsDirty(0, getRows());
                    }
                }
                this.setAlternateScreen(mode);
                break;
            case 1049:
                Log.d("setMode", String.format("Alternate screen using with saving cursor = %s", String.valueOf(mode)));
                // saveCursor runs before the switch, so the cursor lands in the main screen's
                // slot.
                if (mode) {
                    saveCursor();
                }
                this.setAlternateScreen(mode);
                if (mode) {
                    // Erased after the switch, so it clears the alternate buffer inside its
                    // margins.
                    activeBuffer.selectiveErase(0, getTopMargin(), getColumns(), getBottomMargin() - getTopMargin() + 1);
                }
                // Restored after switching back, so the main screen's slot is read.
                if (!mode) {
                    restoreCursor();
                }
                break;
        }
    }

    public void insertCharacters(int amount) {
        int dest = amount;
        int hmode = activeBuffer.isReverseVideo() ? 2 : 0;
        moveCursorTo(dest, getCursorRow(), hmode);
        markRowDirty(getCursorRow());
    }

    public void scrollUpBy(int param) {
        for (int i = 0; i < param; i++) {
            activeBuffer.nextTabStop();
        }
        markRowDirty(getCursorRow());
    }

    public void scrollDownBy(int param) {
        for (int i = 0; i < param; i++) {
            activeBuffer.previousTabStop();
        }
        markRowDirty(getCursorRow());
    }

    /**
     * n is capped at the cells left on the line, e.g. 80 columns, cursor at 75, param 10 gives n =
     * 5. Cells from the cursor move right by n, those pushed past the end are dropped, and the gap
     * is filled with blanks built from the current attributes and the buffer's protected mode.
     * System.arraycopy handles the overlapping copy correctly.
     */
    public void insertBlanks(int param) {
        TextAttributes textAttributes = activeBuffer.getAttributes();
        int cursorColumn = getCursorColumn();
        int cursorRow = getCursorRow();
        int offset = activeBuffer.getScreenOffset();
        int n = Math.min(activeBuffer.getColumns() - cursorColumn, param);
        long[] text = activeBuffer.getLine(offset + cursorRow);
        long blank = CellAttributes.pack(32L, textAttributes.getBackColor(), textAttributes.getFontColor(),
                textAttributes.isBold(), false, textAttributes.isUnderline(), textAttributes.isInverse(),
                textAttributes.isHighlight(), textAttributes.isDim(), activeBuffer.isProtectedMode(), textAttributes.isWide(),
                textAttributes.isInvisible());

        // Shift characters at and after the cursor to the right (no wrap at end):
        System.arraycopy(text, cursorColumn, text, cursorColumn + n, text.length - n - cursorColumn);

        // Blank the characters starting from cursor:
        for (int j = cursorColumn; j < cursorColumn + n; j++) {
            text[j] = blank;
        }
        markRowDirty(cursorRow);
    }

    /**
     * Delegates to the buffer at the cursor, then marks the cursor row.
     */
    public void eraseRowCharacters(int param) {
        activeBuffer.deleteChars(getCursorColumn(), getCursorRow(), param);
        markRowDirty(getCursorRow());
    }

    /**
     * Erases n cells from the cursor on its row, with n capped at the cells left, e.g. 80 columns,
     * cursor 78, param 5 gives 2.
     */
    public void deleteCharacters(int param) {
        int cursorColumn = getCursorColumn();
        int n = Math.min(getColumns() - cursorColumn, param);
        activeBuffer.selectiveErase(cursorColumn, getCursorRow(), n, 1);
        markRowDirty(getCursorRow());
    }

    /**
     * Nothing happens when the cursor is on or below the bottom margin, or when cursor row plus
     * count is still above the top margin. Each step removes the line at the start row and inserts
     * a blank at the bottom margin. Example margins 0 to 23, cursor on 20, count 10: n = min(10,
     * 4) = 4, and rows 20 to 23 are marked.
     */
    public void insertLines(int count) {
        int cursorRow = getCursorRow();
        int topMargin = getTopMargin();
        int bottomMargin = getBottomMargin();
        int offset = activeBuffer.getScreenOffset();

        long[] text = activeBuffer.createAttributeLine(getColumns());

        if (cursorRow + count< topMargin || cursorRow >= bottomMargin) return;
        int startrow = Math.max(cursorRow, topMargin);
        int n = Math.min(count, bottomMargin - startrow + 1);

        for (int i = 0; i < n; i++) {
            activeBuffer.removeLine(offset + startrow);
            // Each inserted line gets its own clone, so no two rows share the template array.
            activeBuffer.insertLine(offset + bottomMargin, org.apache.commons.lang3.ArrayUtils.clone(text));
        }
        markRowsDirty(startrow, bottomMargin + 1);
    }

    /**
     * Repeats a one-line scroll param times; zero or a negative value does nothing.
     */
    public void scrollRegionDownBy(int param) {
        for (int i = 0; i < param; i++) {
            scrollRegionDown(isScrollRegionSet(), getTopMargin(), getBottomMargin());
        }
    }

    public void scrollRegionUpBy(int param) {
        for (int i = 0; i < param; i++) {
            scrollRegionUp(isScrollRegionSet(), getTopMargin(), getBottomMargin());
        }
    }

    public void setBufferFlag(boolean insertMode) {
        activeBuffer.setInsertMode(insertMode);
    }

    public void setDisplayEnabled(boolean enabled) {
        displayEnabled = enabled;
    }

    /**
     * Copies the cell left of the cursor into up to param following cells, capped at the line end,
     * and advances the cursor past them. Example 80 columns, cursor 78, param 5: n = 2, cells 78
     * and 79 are filled and the cursor ends at 80. Nothing happens at column 0.
     */
    public void repeatLastCharacter(int param) {
        if (getCursorColumn() != 0) {
            long[] line = activeBuffer.getLine(activeBuffer.getScreenOffset() + getCursorRow());
            long lastChar = line[getCursorColumn() - 1];
            int n = Math.min(param, line.length - getCursorColumn());
            for (int i = 0; i < n; i++) {
                line[getCursorColumn() + i] = lastChar;
            }
            activeBuffer.setCursorColumn(getCursorColumn() + n);
            markRowDirty(getCursorRow());
        }
    }

    /**
     * Same bounds as insertLines, but each step removes the line at the bottom margin and inserts
     * a blank at the start row, so rows from the start row move down.
     */
    public void reverseInsertLines(int count) {
        int cursorRow = getCursorRow();
        int topMargin = getTopMargin();
        int bottomMargin = getBottomMargin();
        int offset = activeBuffer.getScreenOffset();
        if (cursorRow + count < topMargin || cursorRow >= bottomMargin) return;
        int startrow = Math.max(cursorRow, topMargin);
        int n = Math.min(count, bottomMargin - startrow + 1);
        long[] text;
        text = activeBuffer.createAttributeLine(getColumns());
        for (int i = 0; i < n; i++) {
            activeBuffer.removeLine(offset + bottomMargin);
            activeBuffer.insertLine(offset + startrow, org.apache.commons.lang3.ArrayUtils.clone(text));
        }
        markRowsDirty(startrow, bottomMargin + 1);
    }

    /**
     * Sets the buffer's protected mode, which insertBlanks copies into the blank cells it writes.
     */
    public void setBufferOption(boolean mode) {
        activeBuffer.setProtectedMode(mode);
    }

    public byte[] getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Sets top scroll margin.
     *
     * @param margin top scroll margin
     */
    private void setTopMargin(int margin) {
        // Writes the margin pair that belongs to the active screen.
        if (!alternateScreen) {
            this.topMargin = margin;
        } else {
            this.savedTopMargin = margin;
        }
    }

    /**
     * Sets bottom scroll margin.
     *
     * @param margin bottom scroll margin
     */
    private void setBottomMargin(int margin) {
        if (!alternateScreen) {
            this.bottomMargin = margin;
        } else {
            this.savedBottomMargin = margin;
        }
    }

    public void setNotificationsEnabled(boolean enabled) {
        this.notificationsEnabled = enabled;
    }

    /**
     * Returns null until renderFullSize has allocated the preview. With force, the whole bitmap is
     * redrawn using a copy of the settings at one third of the font size, e.g. 30 gives 10 and 14
     * gives round(4.67) = 5. Without force the renderer receives a null area and null settings.
     */
    public synchronized Bitmap renderSmallPreview(boolean force) {
        if (this.smallPreviewBitmap != null) {
            Rect rect = null;
            TerminalSettings settings = null;
            if (force) {
                rect = new Rect(0, 0, smallPreviewBitmap.getWidth(), smallPreviewBitmap.getHeight());
                settings = new TerminalSettings(size.getFontSize(), size.getCursorChar());
                settings.setFontSize(Math.round(settings.getFontSize() / 3f));
                renderer.prepare(settings);
            }

            smallPreviewBitmap = renderer.getFrame(rect, settings, BitmapRenderer
                    .RenderTarget.SMALL_PREVIEW, force);
        }
        return this.smallPreviewBitmap;
    }

    /**
     * Prepares the renderer with the new settings before storing them for later frames.
     */
    public void setCallback(TerminalSettings settings) {
        renderer.prepare(settings);
        this.size = settings;
    }

    public void setRendererEnabled(boolean enabled) {
        renderer.setCursorVisible(enabled);
    }

    /**
     * Draws the given area of the full-screen target with the current settings.
     */
    public Bitmap renderRegion(Rect rect, boolean force) {
        return renderer.getFrame(rect, size, BitmapRenderer
                .RenderTarget.FULL_SCREEN, force);
    }

    /**
     * With force, the full-screen bitmap is allocated again at width by height. The preview is
     * allocated on every call at one third of each size with one third of the font, e.g. 1080 by
     * 1920 gives 360 by 640. The returned full bitmap stays null until a forced call has created
     * it.
     */
    public Bitmap renderFullSize(int width, int height, boolean force) throws OutOfMemoryError {
        if (force) {
            fullScreenBitmap = renderer.allocateBitmap(fullScreenBitmap, width, height, size, BitmapRenderer
                    .RenderTarget.FULL_SCREEN);
        }

        TerminalSettings settings = new TerminalSettings(size.getFontSize(), size.getCursorChar());
        settings.setFontSize(Math.round(settings.getFontSize() / 3f));

        smallPreviewBitmap = renderer.allocateBitmap(smallPreviewBitmap, Math.round(width / 3f), Math.round(height / 3f), settings, BitmapRenderer
                .RenderTarget.SMALL_PREVIEW);
        return this.fullScreenBitmap;
    }

    /**
     * Releases the renderer's bitmap for the target and drops the matching reference kept here.
     */
    public void setRenderMode(BitmapRenderer.RenderTarget mode) {
        renderer.releaseBitmap(mode);
        switch (mode) {
            case SMALL_PREVIEW:
                smallPreviewBitmap = null;
                break;
            case FULL_SCREEN:
                fullScreenBitmap = null;
                break;
        }
    }

    public void setAutoRedraw(boolean enabled) {
        autoRedraw = enabled;
    }

    /**
     * The renderer receives a copy, so later changes to the caller's scheme do not reach it; if
     * copying fails the renderer keeps its old scheme.
     */
    public void setColorScheme(ColorScheme state) {
        try {
            renderer.setColorScheme(state.copy());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whatever the renderer reports; no copy is made here.
     */
    public ColorScheme saveState() {
        ColorScheme colorScheme = renderer.getColorScheme();
        return colorScheme;
    }

    public boolean isCursorViaCsi() {
        return this.cursorViaCsi;
    }

    public void drawCanvas(Canvas canvas, Integer[] dirtyLines, Rect rect) {
        renderer.drawBackground(canvas, dirtyLines, rect, size);
    }

    /**
     * The preview target is sized at one third of the full-screen width and height.
     */
    public void resizeRenderer(int width, int height) {
        renderer.scrollCanvas(width, height, BitmapRenderer.RenderTarget.FULL_SCREEN);
        renderer.scrollCanvas(width / 3.0F, height / 3.0F, BitmapRenderer.RenderTarget.SMALL_PREVIEW);
    }

    /**
     * Sets window title and icon name to the same text.
     */
    public void setTitle(String title) {
        windowTitle = title;
        iconName = title;
    }

    public void setWindowTitle(String title) {
        windowTitle = title;
    }

    public void setIconName(String name) {
        iconName = name;
    }

    /**
     * Updates the renderer's scheme size, hands it back to the renderer and then notifies the
     * listener.
     */
    public void resizeDisplay(int cols, int rows) {
        ColorScheme colorScheme = renderer.getColorScheme();
        colorScheme.setSize(cols, rows);
        renderer.setColorScheme(colorScheme);
        notifyCursorMoved();
    }

    /**
     * Sets the size on the renderer's current scheme, using the scaling of the scheme found by the
     * same name, then notifies the listener.
     */
    public void setZoom(int fontSize) {
        ColorScheme colorScheme = renderer.getColorScheme();
        colorScheme.setSize(fontSize, ColorSchemes.findByName(colorScheme.getName()).scaleSize(fontSize));
        notifyCursorMoved();
    }

    /**
     * Replaces the renderer's scheme with a copy of the scheme found by the current name, dropping
     * size changes; if copying fails the current scheme stays.
     */
    public void resetSize() {
        ColorScheme defaultScheme = ColorSchemes.findByName(renderer.getColorScheme().getName());

        try {
            renderer.setColorScheme(defaultScheme.copy());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        notifyCursorMoved();
    }
}
