/*
 * Holds one captured frame, meaning a grid of packed cell values and the screen lines they belong
 * to; BitmapRenderer reads only getCells and getLineIndices.
 */
package com.valmenex.terminal.screen;

public class ScreenSnapshot {
    private long[][] cells;
    private int cursorColumn;
    private int cursorRow;
    /**
     * When null or empty, the renderer draws every row at its own index.
     */
    private Integer[] lineIndices;

    public ScreenSnapshot() {}

    public ScreenSnapshot(Integer[] lineIndices, int cursorColumn, int cursorRow, long[][] cells) {
        this.cells = cells;
        this.cursorColumn = cursorColumn;
        this.cursorRow = cursorRow;
        this.lineIndices = lineIndices;
    }

    public long[][] getCells() {
        return this.cells;
    }

    public Integer[] getLineIndices() {
        return this.lineIndices;
    }
}
