/*
 * Holds a terminal's scrollback and visible screen as an array of lines of packed cells, plus the
 * cursor, tab stops and write modes. writeChar, lineFeed, tab, backspace and erase calls move the
 * cursor and write cells using the current TextAttributes. Many accessors append blank lines
 * whenever an index past the end is touched. screenOffset marks the first line of the live screen
 * and showScreenOffset the first line copied out; lineFeed advances both and drops the oldest
 * lines beyond bufferLimit. Lines may be narrower or wider than columns: they are widened on write
 * and padded or truncated on copy.
 */
package com.valmenex.terminal.buffer;

import android.util.Log;

import com.valmenex.terminal.DecGraphics;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.settings.TextAttributes;

import org.apache.commons.lang3.ArrayUtils;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Locale;

@SuppressWarnings("VariableNotUsedInsideIf")
public class ScreenBackBuffer {
	/**
	 * Lines are stored oldest first and need not share a length; ArrayUtils add and remove replace
	 * the whole outer array, so a held reference to it goes stale.
	 */
	private long[][] backBuffer;
	/**
	 * Index of the first live-screen line; cursorRow is absolute, so the on-screen row is
	 * cursorRow - screenOffset.
	 */
	public int screenOffset;
	private boolean autoWrap;
	private int bufferLimit;
	private int showScreenOffset;

	private boolean reverseVideo;
	private boolean insertMode;
	public int cursorRow;
	public int cursorColumn;

	private int rows;
	public int columns;
	private TextAttributes attributes;
	/**
	 * Template of plain space cells, with every attribute bit zero, that copyBlankLine copies
	 * from.
	 */
	private long[] blankLine;
	/**
	 * Indexed directly by cursorColumn and sized 6000 regardless of columns.
	 */
	private boolean[] tabStops;
	private boolean protectedMode;

	public ScreenBackBuffer(int rows, int columns) {
		allocate(rows, columns);
	}

	private void allocate(int rows, int columns) {
		Log.v("ScreenBackBuffer", String.format("Rows = %d; Columns = %d", rows, columns));

		// The template is as wide as the larger of columns and rows.
		blankLine = fillLine((columns >= rows) ? columns : rows, (long) ' ');
		attributes = new TextAttributes();
		tabStops = new boolean[6000];
		autoWrap = true;
		reverseVideo = false;
		insertMode = false;
		protectedMode = false;

		this.rows = rows;
		this.columns = columns;

		backBuffer = new long[this.rows][this.columns];

		allocateRows();
		reset();
	}

	private void allocateRows() {
		for (int i = 0; i < rows; i++) {
			backBuffer[i] = copyBlankLine(columns);
		}
	}

	/**
	 * Resets the offsets, sets the limit to 1000 and puts the cursor row at 0. A tab stop is set
	 * every 8 columns: 0, 8, 16 and so on.
	 */
	private void reset() {
		screenOffset = 0;
		showScreenOffset = 0;
		bufferLimit = 1000;
		setCursorRow(0);
		setCursorRow(0);
		for (int i = 0; i < tabStops.length; i++) {
			tabStops[i] = false;
		}
		for (int i = 0; i < 6000; i += 8) {
			tabStops[i] = true;
		}
	}

	private long[] fillLine(int columns, long fillWith) {
		long[] line = new long[columns];
		Arrays.fill(line, fillWith);
		return line;
	}

	/**
	 * For a width beyond the template, the line is filled with spaces and the template is replaced
	 * by a copy of it, so later requests up to that width take the copy path.
	 */
	public long[] copyBlankLine(int columns) {
		long[] line = new long[columns];
		if (columns <= blankLine.length) {
			System.arraycopy(blankLine, 0, line, 0, columns);
		} else {
			Arrays.fill(line, ' ');
			blankLine = new long[columns];
			System.arraycopy(line, 0, blankLine, 0, columns);
		}
		return (line);
	}

	/**
	 * The hidden bit follows protectedMode, which is how selectiveErase later recognises cells
	 * written in protected mode.
	 */
	public long[] createAttributeLine(int targetColumns) {
		return fillLine(targetColumns, CellAttributes.withHidden(attributes.getBits(), protectedMode));
	}

	public long[] createTestLine(int columns) {
		return fillLine(columns, (long) 'E');
	}

	public void appendLine() {
		long[] line = copyBlankLine(columns);
		backBuffer = ArrayUtils.add(backBuffer, backBuffer.length, line);
	}

	/**
	 * Overwrites one cell with the current attributes and the char, translated through DecGraphics
	 * when isDim is set. An index at or past the line end is ignored, so a char at column ==
	 * columns is dropped unless the line is wider.
	 */
	public void putCharInLine(long[] line, int idx, char c) {
		int lineColumns = line.length;

		if (lineColumns == 0 || lineColumns <= idx) {
			return;
		}

		if (columns > lineColumns) {
			long[] newLine = createAttributeLine(columns);
			System.arraycopy(line, 0, newLine, 0, lineColumns);
			line = newLine;
		}

		line[idx] = CellAttributes.withChar(CellAttributes.withHidden(attributes.getBits(), protectedMode),
				(attributes.isDim() ? DecGraphics.translate(c) : c));
	}

	/**
	 * Shifts the cells from idx one place right, dropping the last cell: inserting X at 1 in abcd
	 * gives aXbc.
	 */
	public void insertCharInLine(long[] line, int idx, char c) {
		if (columns > line.length) {
			long[] newLine = createAttributeLine(columns);
			System.arraycopy(line, 0, newLine, 0, line.length);
			line = newLine;
		}

		long nattr = CellAttributes.withHidden(attributes.getBits(), protectedMode);
		c = attributes.isDim() ? DecGraphics.translate(c) : c;

		if (idx >= line.length) {
			return;
		}

		System.arraycopy(line, idx, line, idx + 1, line.length - idx - 1);
		line[idx] = CellAttributes.withChar(nattr, c);
	}

	/**
	 * Inserts before idx and pushes later lines down; an idx below 0 or above bufferLimit is
	 * ignored.
	 */
	public void insertLine(int idx, long[] line) {
		if (idx < 0 || idx > getBufferLimit()) {
			return;
		}

		backBuffer = ArrayUtils.add(backBuffer, idx, line);
	}

	/**
	 * Starts one column past the cursor, scans to the next set stop and clamps at the last column.
	 * With the default stops, column 3 goes to 8 and column 8 goes to 16.
	 */
	public void nextTabStop() {
		int columns = getColumns();
		cursorColumn++;
		while (!tabStops[cursorColumn] && cursorColumn < columns) {
			cursorColumn++;
		}
		if (cursorColumn >= columns) {
			cursorColumn = columns - 1;
		}
	}

	/**
	 * Steps back one column and scans left to a set stop or column 0: from 10 it lands on 8, and
	 * from 8 on 0.
	 */
	public void previousTabStop() {
		if (--cursorColumn < 0) {
			cursorColumn = 0;
		}

		while (!tabStops[cursorColumn] && cursorColumn > 0) {
			cursorColumn--;
		}

		if (cursorColumn < 0) {
			cursorColumn = 0;
		}
	}

	public void carriageReturn() {
		setCursorColumn(0);
	}

	/**
	 * With ignorePromptChars false, the previous cell is blanked only from column 2 up, and only
	 * when that cell is not exactly ' ' or the cell two back is not '?' or ':'. For "Name: " with
	 * the cursor at 6 nothing happens. The whole packed cell is compared, so a space with
	 * attribute bits counts as non-blank.
	 */
	public void backspace(boolean ignorePromptChars) {
		int column = getCursorColumn();
		if (!ignorePromptChars) {
			if (column >= 2
					&& (backBuffer[getCursorRow()][column - 1] != ' ' || !(CellAttributes.getChar(backBuffer[getCursorRow()][column - 2]) == '?' || CellAttributes.getChar(backBuffer[getCursorRow()][column - 2]) == ':'))) {
				backBuffer[getCursorRow()][column - 1] = ' ';
				column--;
				setCursorColumn(column);
			}
		} else {
			if (column > 0) {
				// Column == columns is the pending-wrap position setCursorColumn allows under
				// autoWrap; from there it steps back two, e.g. 80 to 78 on an 80-column screen.
				if (column >= columns) {
					column -= 2;
				} else {
					column--;
				}
			} else {
				column = 0;
			}
			setCursorColumn(column);
		}
	}

	public void clearLine(int linenum) {
		if (linenum >= backBuffer.length) {
			while (backBuffer.length <= linenum) {
				appendLine();
			}
		}
		backBuffer[linenum] = copyBlankLine(columns);
	}

	/**
	 * At the last row the limit allows, the lines shift up in place and the cursor row stays.
	 * Otherwise the cursor moves down and the screen scrolls when the cursor reaches its bottom:
	 * rows 24, offset 0, cursor 23 gives offset 1. Excess top lines are then removed, with the
	 * offset and cursor decremented so they still point at the same text.
	 */
	public void lineFeed() {
		int currBufLen = backBuffer.length;
		int curRow = getCursorRow();
		if (curRow + 1 >= bufferLimit) {
			// The oldest line falls off; screenOffset and showScreenOffset are left as they were.
			System.arraycopy(backBuffer, 1, backBuffer, 0, backBuffer.length - 1);
			backBuffer[backBuffer.length - 1] = copyBlankLine(columns);
		} else {
			if (curRow + 1 >= currBufLen) {
				appendLine();
			}

			curRow += 1;
			if (curRow == getScreenOffset() + getRows()) {
				incrementScreenOffset();
			}

			setCursorRow(curRow);

			if (getScreenOffset() != getShowScreenOffset()) {
				setShowScreenOffset(getScreenOffset());
			}

			int max = backBuffer.length;
			int limit = getBufferLimit();
			if (max > limit) {
				while (backBuffer.length > limit) {
					removeLine(0);
					decrementScreenOffset();
					setCursorRow(getCursorRow() - 1);
				}
				setShowScreenOffset(getScreenOffset());
			}
		}
	}

	/**
	 * Inserts at idx like insertLine but without its bounds check; the existing line moves down
	 * rather than being overwritten.
	 */
	public void replaceLine(int idx, long[] line) {
		backBuffer = ArrayUtils.add(backBuffer, idx, line);
	}

	/**
	 * Returns the stored array itself, so writes to it change the buffer. A negative index gets a
	 * fresh zero-filled line that is not stored.
	 */
	public long[] getLine(int idx) {
		try {
			if (idx < 0) {
				return new long[getColumns()];
			}

			if (idx >= backBuffer.length) {
				while (backBuffer.length <= idx) {
					appendLine();
				}
			}

			return backBuffer[idx];
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logExceptionWithLabel(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d",
							idx, backBuffer.length, screenOffset)
			);
			return new long[getColumns()];
		}
	}

	/**
	 * Returns exactly columns cells on every path; a shorter stored line leaves zero cells at the
	 * end.
	 */
	public long[] getLineCopy(int idx) {
		try {
			if (idx < 0) {
				return new long[getColumns()];
			}

			if (idx >= backBuffer.length) {
				while (backBuffer.length <= idx) {
					appendLine();
				}
			}

			long[] result = new long[columns];
			// Copies at most columns cells, so a line wider than columns is truncated.
			System.arraycopy(backBuffer[idx], 0, result, 0, Math.min(backBuffer[idx].length, columns));

			return result;
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logExceptionWithLabel(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d",
							idx, backBuffer.length, screenOffset)
			);
			return new long[(columns)];
		}
	}

	/**
	 * Stores the array by reference after growing the buffer; a negative index is ignored.
	 */
	public void setLine(int idx, long[] line) {
		if (idx < 0) {
			return;
		}
		if (idx >= backBuffer.length) {
			while (backBuffer.length <= idx) {
				appendLine();
			}
		}
		backBuffer[idx] = line;
	}

	/**
	 * For an index past the end, the buffer first grows to reach it and then that just-appended
	 * blank line is removed.
	 */
	public void removeLine(int idx) {
		if (idx >= backBuffer.length) {
			while (backBuffer.length <= idx) {
				appendLine();
			}
		}
		backBuffer = ArrayUtils.remove(backBuffer, idx);
	}

	/**
	 * Grows the buffer to the cursor row and widens a short row with current-attribute cells, so
	 * the write helpers get a row at least columns wide.
	 */
	private void writeAtCursor(char c) {
		if (cursorRow >= backBuffer.length) {
			while (cursorRow >= backBuffer.length) {
				appendLine();
			}
		}
		if (backBuffer[cursorRow].length < columns) {
			long[] widened = createAttributeLine(columns);
			System.arraycopy(backBuffer[cursorRow], 0, widened, 0, backBuffer[cursorRow].length);
			backBuffer[cursorRow] = widened;
		}
		if (!insertMode) {
			putCharInLine(backBuffer[cursorRow], cursorColumn, c);
		} else {
			insertCharInLine(backBuffer[cursorRow], cursorColumn, c);
		}
	}

	/**
	 * The cursor then advances through setCursorColumn. From column 79 of 80 it goes to 80 with
	 * autoWrap; without autoWrap it stays at 79, so the next char overwrites the last cell.
	 */
	public void writeChar(char c) {
		writeAtCursor(c);
		setCursorColumn(cursorColumn + 1);
	}

	/**
	 * Removes dc cells at sc, shifts the rest left and fills the freed tail with current-attribute
	 * cells. With columns 10, sc 2 and dc 3, cells 0-1 stay, 5-9 move to 2-6 and 7-9 are filled.
	 * dc is first clipped so that sc + dc does not pass columns.
	 */
	public void deleteChars(int sc, int sr, int dc) {
		if (cursorRow < backBuffer.length) {
			if ((sc + dc) > columns) {
				dc = columns - sc;
			}

			if ((sr > rows) || (sr < 0) || ((sc + dc) < 0) || (sc < 0)) {
				return;
			}

			long[] line = getLine(screenOffset + sr);
			long[] newLine = createAttributeLine(columns);
			System.arraycopy(line, 0, newLine, 0, sc);
			// The line is read from and written back to screenOffset + sr, the cursor row.
			System.arraycopy(line, sc + dc, newLine, sc, line.length - sc - dc);
			setLine(screenOffset + sr, newLine);
		}
	}

	public synchronized int getRows() {
		return rows;
	}

	/**
	 * A nonpositive count is ignored, and the buffer limit is raised to at least the row count;
	 * stored lines are not touched.
	 */
	public synchronized void setRows(int rows) {
		if (rows > 0) {
			this.rows = rows;

			if (getBufferLimit() < this.rows) {
				setBufferLimit(this.rows);
			}
		}
	}

	public synchronized int getColumns() {
		return columns;
	}

	/**
	 * Changes only the width; stored lines keep their length until widened on write or padded or
	 * truncated on copy.
	 */
	public synchronized void setColumns(int columns) {
		if (columns > 0) {
			this.columns = columns;
		}
	}

	public synchronized int getTotalLines() {
		return backBuffer.length;
	}

	public int getCursorColumn() {
		return cursorColumn;
	}

	/**
	 * Clamps to 0..columns with autoWrap, where columns means a wrap is pending, or to
	 * 0..columns-1 without it.
	 */
	public void setCursorColumn(int val) {
		if ((val < 0) || (val >= columns)) {
			if (val < 0) {
				val = 0;
			}
			if (val >= columns) {
				if (autoWrap) {
					val = columns;
				} else {
					val = columns - 1;
				}
			}
		}
		this.cursorColumn = val;
	}

	public int getCursorRow() {
		return cursorRow;
	}

	/**
	 * Clamps only below, at 0; a row past the end grows the buffer so that the row exists.
	 */
	public void setCursorRow(int val) {
		if (val < 0) {
			val = 0;
		}
		if (val >= backBuffer.length) {
			while (backBuffer.length <= val) {
				appendLine();
			}
		}
		this.cursorRow = val;
	}

	public int getBufferLimit() {
		return bufferLimit;
	}

	/**
	 * A limit below the row count becomes rows + 1.
	 */
	public void setBufferLimit(int bufferLimit) {
		if (bufferLimit < getRows()) {
			bufferLimit = getRows() + 1;
		}
		this.bufferLimit = bufferLimit;
		Log.v("ScreenBackBuffer", "Back Buffer Limit = " + Integer.toString(bufferLimit));
	}

	public int getScreenOffset() {
		return screenOffset;
	}

	public void incrementScreenOffset() {
		screenOffset++;
	}

	public void decrementScreenOffset() {
		screenOffset--;
	}

	public void setShowScreenOffset(int showScreenOffset) {
		this.showScreenOffset = showScreenOffset;
	}

	public int getShowScreenOffset() {
		return showScreenOffset;
	}

	/**
	 * Appends lines until the rows starting at showScreenOffset all exist, then returns the row
	 * count.
	 */
	private int ensureScreenCapacity() {
		int size = this.rows;
		if (showScreenOffset + size > backBuffer.length) {
			while (backBuffer.length < showScreenOffset + size) {
				appendLine();
			}
		}
		return size;
	}

	/**
	 * Returns rows x columns copies starting at showScreenOffset, so calling it may grow the
	 * buffer. A row whose copy throws is logged and left zeroed.
	 */
	public long[][] getScreenLines() {
		int size = ensureScreenCapacity();

		long[][] screenLines = new long[this.rows][(columns)];
		for (int i = showScreenOffset, screenRow = 0;
		     i < showScreenOffset + size; i++, screenRow++) {
			try {
				screenLines[screenRow] = getLineCopy(i);
			} catch (Exception e) {
				ExceptionReporter.getDefaultInstance().getCallback().logExceptionWithLabel(e, String.format(
								"mShowScreenOffset = %d; size = %d; i = &d; mBackBufferData.size = %d",
								showScreenOffset, size, i, backBuffer.length)
				);
			}
		}
		return (screenLines);
	}

	@SuppressWarnings("SuspiciousSystemArraycopy")
	public long[][] copyBackBuffer() {
		int size = backBuffer.length;
		long[][] back = new long[size][columns];
		for (int i = 0; i < size; i++) {
			System.arraycopy(backBuffer[i], 0, back[i], 0, Math.min(backBuffer[i].length, columns));
		}
		return back;
	}

	public boolean isAutoWrap() {
		return autoWrap;
	}

	public void setAutoWrap(boolean autoWrap) {
		this.autoWrap = autoWrap;
	}

	public TextAttributes getAttributes() {
		return attributes;
	}

	public boolean isReverseVideo() {
		return reverseVideo;
	}

	public void setReverseVideo(boolean reverseVideo) {
		this.reverseVideo = reverseVideo;
	}

	public void setInsertMode(boolean insertMode) {
		this.insertMode = insertMode;
	}

	public boolean isProtectedMode() {
		return protectedMode;
	}

	public void setProtectedMode(boolean isProtected) {
		protectedMode = isProtected;
	}

	/**
	 * Returns the live array, so callers set and clear stops through it.
	 */
	public boolean[] getTabStops() {
		return tabStops;
	}

	/**
	 * Erases a width x height box whose row is relative to screenOffset. Only cells with a clear
	 * hidden bit are replaced, so cells written while protectedMode was on survive. Negative
	 * indexes are skipped.
	 */
	public void selectiveErase(int col, int row, int width, int height) {
		long nattr = attributes.getBits();
		int rows = backBuffer.length;

		boolean protectedMode = isProtectedMode();

		// blank cell carrying the current attributes
		long[] line;
		long erased = CellAttributes.withHidden(nattr, protectedMode);

		for (int y = screenOffset + row, j = 0; j < Math.min(rows - row - screenOffset, height) && y < rows; y++, j++) {
			if (y >= 0) {
				line = backBuffer[y];
				int lineLen = line.length;

				for (int x = col; x < col + width && x < lineLen; x++) {
					if (!CellAttributes.isHidden(line[x])) {
						line[x] = erased;
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		long[][] lines = getScreenLines();

		Formatter formatter = new Formatter(new StringBuilder(), Locale.US);
		formatter.format("Screen Back Buffer: %dx%d%n", getRows(), getColumns());
		formatter.format("Current offset for drawing: %d%n", showScreenOffset);
		formatter.format("Current offset for screen: %d%n", screenOffset);
		formatter.format("Total lines on screen: %d%n", backBuffer.length);
		formatter.format("Cursor: %dx%d%n", cursorColumn, cursorRow);
		formatter.format("%s", screenToString(lines));

		return formatter.toString();
	}

	public String lineToString(long[] line) {
		StringBuilder string = new StringBuilder();
		for (long l : line) {
			string.append((char) CellAttributes.getChar(l));
		}
		return string.toString();
	}

	/**
	 * Frames the lines with dashed rules and ends each one with CRLF.
	 */
	private String screenToString(long[][] screen) {
		String result = "--------\r\n";
		for (long[] e : screen) {
			result = result + lineToString(e) + "\r\n";
		}
		result = result + "--------";
		return result;
	}
}
