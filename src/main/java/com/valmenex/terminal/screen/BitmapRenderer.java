/*
 * Draws the display's current snapshot into one of two offscreen bitmaps, the full-screen one or
 * the small preview one, each with its own Canvas. allocateBitmap must run first for a target,
 * since drawing needs that target's canvas; without it getFrame returns null. A clean frame fills
 * the background, draws each row as runs of cells that share attributes, and then draws the
 * cursor. Otherwise the last drawn bitmap is returned unchanged. A color scheme must be set before
 * drawing, because row drawing uses it without a null check.
 */
package com.valmenex.terminal.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import com.valmenex.terminal.buffer.CellAttributes;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.util.ScreenUtils;

/**
 * Renders the screen into bitmaps for the full screen and the small preview targets,
 * and allocates and releases those bitmaps.
 */
public class BitmapRenderer {

    /**
     * Picks which bitmap and canvas pair an operation works on.
     */
    public enum RenderTarget {
        FULL_SCREEN,
        SMALL_PREVIEW
    }

    // members =============================================================

    private TerminalDisplay screen;
    /**
     * Rebuilt by initPaints on each clean frame; its color comes from the color scheme when one is
     * set.
     */
    private Paint cursorPaint;
    /**
     * Each bitmap is paired with the canvas that wraps it; allocateBitmap sets both and
     * releaseBitmap clears both.
     */
    private Bitmap previewBitmap;
    private Bitmap fullScreenBitmap;
    private ColorScheme colorScheme;
    private Paint textPaint;
    /**
     * Last background fill color, updated by setColorScheme and drawBackground.
     */
    private int backgroundColor = Color.BLACK;
    /**
     * True means every snapshot row is drawn at its own index; false means rows go to the screen
     * lines listed in the snapshot's line indices. drawScreen sets it before each draw.
     */
    private boolean perCellColors = true;
    private Canvas previewCanvas;
    private Canvas fullScreenCanvas;
    /**
     * Checked only for FULL_SCREEN; the preview always draws the cursor.
     */
    private boolean cursorVisible = true;

    public BitmapRenderer(TerminalDisplay screen) {
        this.screen = screen;
    }

    /**
     * Creates a fresh text paint for one snapshot; drawRow resets its color for every run, so the
     * reverse-video default here is replaced before any text is drawn.
     */
    private Paint createCellPaint(TerminalSettings settings) {
        int defaultColor = screen.isReverseVideo() ? settings.getBackgroundColor() : settings.getForegroundColor();
        Paint paint = new Paint();
        paint.setColor(defaultColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(settings.getTypeface());
        paint.setTextSize(settings.getFontSize());
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Builds the background and cursor paints ahead of time; getFrame rebuilds them again on every
     * clean frame.
     */
    public void prepare(TerminalSettings settings) {
        initPaints(settings);
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }

    /**
     * Draws screen in one of the two target canvases, or returns the last drawn bitmap
     * when cleanRendering is false
     *
     * @param size           size of the drawn area
     * @param settings       terminal settings
     * @param type           target to draw on
     * @param cleanRendering whether the screen has to be drawn again
     * @return bitmap of the target
     */
    public Bitmap getFrame(Rect size, TerminalSettings settings, RenderTarget type, boolean cleanRendering) {
        // Returns null when there is no bitmap for the target, when settings are null on a clean
        // frame, or when the target's canvas has not been allocated.
        Bitmap result = null;
        // Without a clean render the cached bitmap is returned as it is, even if it is null or
        // stale.
        if (!cleanRendering) {
            switch (type) {
                case SMALL_PREVIEW:
                    result = previewBitmap;
                    break;
                case FULL_SCREEN:
                    result = fullScreenBitmap;
                    break;
            }
        } else if (settings != null) {
            // The paints are rebuilt on every redraw, so changes to font size or typeface take
            // effect on the next clean frame.
            initPaints(settings);
            Canvas canvas;
            switch (type) {
                case SMALL_PREVIEW:
                    canvas = this.previewCanvas;
                    // The order is background, then cells, then cursor, so each layer paints over
                    // the one before.
                    if (canvas != null) {
                        drawBackground(canvas, this.screen.getSnapshot().getLineIndices(), size, settings);
                        drawScreen(canvas, settings);
                        drawCursor(canvas, settings);
                        result = previewBitmap;
                    }
                    break;
                case FULL_SCREEN:
                    canvas = this.fullScreenCanvas;
                    if (canvas != null) {
                        drawBackground(canvas, this.screen.getSnapshot().getLineIndices(), size, settings);
                        drawScreen(canvas, settings);
                        if (cursorVisible) {
                            drawCursor(canvas, settings);
                        }
                        result = fullScreenBitmap;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Allocates bitmap with specified size if possible
     *
     * @throws java.lang.OutOfMemoryError when cannot allocate bitmap because of OutOfMemory error
     */
    public Bitmap allocateBitmap(
            Bitmap currentValue,
            int newWidth,
            int newHeight,
            TerminalSettings settings,
            RenderTarget forTarget) throws OutOfMemoryError {

        // With both sizes above zero, ARGB_8888 uses 4 bytes per pixel, so a 1080 x 1920 target
        // takes about 8.3 MB.
        Rect size = new Rect(0, 0, newWidth, newHeight);

        Bitmap result = null;
        // A width or height of zero or less allocates nothing, returns null and leaves the
        // target's current bitmap and canvas in place.
        if (size.width() > 0 && size.height() > 0) {
            // Before Ice Cream Sandwich, the stored bitmap for the target is recycled before the
            // new one is created, and only when a current value was passed in.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentValue != null) {
                releaseBitmap(forTarget);
            }
            if (forTarget.equals(RenderTarget.FULL_SCREEN)) {
                // For the full-screen target, the heap is collected and finalized before the large
                // allocation; an OutOfMemoryError from createBitmap still reaches the caller.
                System.gc();
                System.runFinalization();
            }
            result = Bitmap.createBitmap(
                    size.width(),
                    size.height(),
                    Bitmap.Config.ARGB_8888);

            // The new canvas and bitmap replace the stored pair for the target, so later frames
            // and scrollCanvas calls use them.
            Canvas canvas = new Canvas(result);
            switch (forTarget) {
                case SMALL_PREVIEW:
                    this.previewCanvas = canvas;
                    previewBitmap = result;
                    break;
                case FULL_SCREEN:
                    this.fullScreenCanvas = canvas;
                    fullScreenBitmap = result;
            }

            // translating for fontHeight pixels along vertical axes to fill top line of bitmap with data
            canvas.translate(0, settings.getFontHeight());
        }
        // Returns the bitmap that was created, or null when the size was empty.
        return result;
    }

    /**
     * Releases bitmap and clears resources
     */
    public void releaseBitmap(RenderTarget target) {
        // Recycles the target's bitmap if there is one, then drops both the bitmap and its canvas,
        // so getFrame returns null for this target until the next allocateBitmap.
        switch (target) {
            case SMALL_PREVIEW:
                if (previewBitmap != null) {
                    previewBitmap.recycle();
                }
                this.previewCanvas = null;
                previewBitmap = null;
                break;
            case FULL_SCREEN:
                if (fullScreenBitmap != null) {
                    fullScreenBitmap.recycle();
                }
                this.fullScreenCanvas = null;
                fullScreenBitmap = null;
                break;
        }
    }

    // Internal Rendering methods =================================================================

    private void drawScreen(Canvas canvas, TerminalSettings settings) {

        // Chooses the row layout from the snapshot: a non-empty line-index array means only those
        // lines are drawn, otherwise all rows are drawn. A null snapshot draws nothing.
        if (canvas == null) {
            return;
        }
        ScreenSnapshot snd = this.screen.getSnapshot();

        if (snd != null) {
            if (snd.getLineIndices() != null && snd.getLineIndices().length != 0) {
                setPerCellColors(false);
            } else {
                setPerCellColors(true);
            }
            drawSnapshot(canvas, snd, settings);
        }

    }

    /**
     * Each call creates one cell paint, which is then shared by all rows of this snapshot.
     */
    private void drawSnapshot(Canvas canvas, ScreenSnapshot snd, TerminalSettings settings) {
        final long[][] buffer = snd.getCells();
        final Paint paint = createCellPaint(settings);
        if (isPerCellColors()) {
            int row = 0;
            for (long[] longs : buffer) {
                drawRow(canvas, longs, row, settings, paint);
                row++;
            }
        } else {
            int row = 0;
            // In line-index mode, cell row k is drawn at screen line lineIndices[k], so the cells
            // array must have at least as many rows as there are indices.
            for (int y : snd.getLineIndices()) {
                drawRow(canvas, buffer[row], y, settings, paint);
                row++;
            }
        }
    }

    /**
     * Draws runs of cells with equal attributes in one pass.
     *
     * @param canvas   a canvas on which the row will be drawn.
     * @param rowData  cells of the row.
     * @param row      a row in the terminal screen to draw.
     * @param settings terminal settings.
     * @param paint    the paint used to draw the characters.
     */
    private void drawRow(Canvas canvas, long[] rowData, int row, TerminalSettings settings, Paint paint) {
        if (rowData == null) {
            return;
        }

        int columns = rowData.length;
        char[] chars = new char[columns];

        // Baseline of the row, computed from the row index, the font height and the descent.
        int y = ScreenUtils.scaleAndSubtract(row, settings.getFontHeight(), settings.getDescent());

        boolean reversedVideo = screen.isReverseVideo();

        int next = 0;
        // Each pass draws one run of cells with the same attributes, and next steps x past it: for
        // cells A, B sharing attributes followed by a different C, the first pass draws "AB" with
        // next = 2 and the second starts at x = 2.
        for (int x = 0; x < columns; x += next) {
            final int left = ScreenUtils.multiply(x, settings.getCharWidth());
            long currentCell = rowData[x];
            final int currentBg = CellAttributes.getBackground(currentCell);
            final int currentFg = CellAttributes.getForeground(currentCell);
            chars[0] = CellAttributes.getChar(currentCell);
            paint.setUnderlineText(CellAttributes.isItalic(currentCell));
            paint.setFakeBoldText(CellAttributes.isBold(currentCell));
            // The run's fill color uses the scheme's foreground lookup on the cell's background
            // index when the underline bit differs from reverse video, and the background lookup
            // on its foreground index otherwise; the text color below takes the opposite pairing.
            if (CellAttributes.isUnderline(currentCell) != reversedVideo) {
                paint.setColor(colorScheme.getForegroundColor(currentBg, false));
            } else {
                paint.setColor(colorScheme.getBackgroundColor(currentFg));
            }
            next = 1;
            int count = 0;
            for (; x + next < columns; next++) {
                if (rowData == null) {
                    return;
                }
                long nextCell = rowData[x + next];
                char nextChar = CellAttributes.getChar(nextCell);
                // compare cells without their character bits
                currentCell &= ~0xffffL;
                // The low 16 bits of each cell are cleared before comparing, so neighbours that
                // differ only in those bits join the same run.
                final long other = nextCell & ~0xffffL;
                if (currentCell != other) {
                    break;
                }
                count++;
                chars[count] = nextChar;
            }
            // The clip covers the run's width (charWidth × next) from ascent to descent around the
            // baseline, so drawPaint fills only the run's cells; the save and restore keep the
            // clip from reaching the next run.
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            canvas.clipRect(
                    left,
                    y + settings.getAscent(),
                    left + (settings.getCharWidth() * (next)),
                    y + settings.getDescent());
            canvas.drawPaint(paint);
            // The text color is chosen after the fill, so the glyphs contrast with the background
            // just painted.
            if (CellAttributes.isUnderline(currentCell) != reversedVideo) {
                paint.setColor(colorScheme.getBackgroundColor(currentFg));
            } else {
                paint.setColor(colorScheme.getForegroundColor(currentBg, CellAttributes.isBold(currentCell)));
            }
            // Render next characters
            canvas.drawText(chars, 0, count + 1, left, y, paint);
            // Drops this run's clip before the next run is drawn.
            canvas.restore();
        }
    }

    public boolean isPerCellColors() {
        return perCellColors;
    }

    public void setPerCellColors(boolean perCellColors) {
        this.perCellColors = perCellColors;
    }

    /**
     * The scheme must not be null; it also recolors the cursor paint if one exists and resets the
     * background color to the scheme default.
     */
    public void setColorScheme(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        if (cursorPaint != null) {
            cursorPaint.setColor(this.colorScheme.getCursorColor());
        }
        this.backgroundColor = this.colorScheme.getDefaultBackgroundColor();

    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Creates new background and cursor paints on each call; the cursor color is left unset until
     * a color scheme is present.
     */
    private void initPaints(TerminalSettings settings) {
        // initialize paints for drawing background and cursor
        textPaint = createTextPaint(settings);
        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        if (colorScheme != null) {
            cursorPaint.setColor(colorScheme.getCursorColor());
        }
    }

    // Paint used to fill the background of current screen
    private Paint createTextPaint(TerminalSettings settings) {
        // drawBackground replaces this color with the scheme's default background or foreground
        // before each fill.
        Paint paint = new Paint();
        paint.setColor(settings.getBackgroundColor());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(settings.getTypeface());
        paint.setTextSize(settings.getFontSize());
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    // Draws cursor of current screen
    private void drawCursor(Canvas canvas, TerminalSettings settings) {
        // The cursor is drawn only when the view is scrolled to the bottom and the display is
        // enabled; it is a cell-sized box at the cursor's column and row.
        if (this.screen.isScrolledToBottom() && this.screen.isDisplayEnabled()) {
            if (cursorPaint != null) {
                final int charWidth = settings.getCharWidth();
                // An alpha of 150 out of 255 makes the cursor about 59% opaque, so the character
                // under it still shows.
                cursorPaint.setAlpha(150);
                fillRect(canvas,
                         ScreenUtils.multiply(this.screen.getCursorColumn(), settings.getCharWidth()),
                         ScreenUtils.scaleAndSubtract(this.screen.getCursorRow(), settings.getFontHeight(), settings.getDescent()),
                         charWidth,
                         settings.getAscent(),
                         settings.getDescent(),
                         cursorPaint);
            }
        }
    }

    /**
     * A null canvas falls back to the full-screen canvas. Nothing is drawn until a color scheme, a
     * canvas and the background paint from initPaints all exist.
     */
    public void drawBackground(Canvas canvas, Integer[] lines, Rect size, TerminalSettings settings) {
        // fill all bitmap with color from color scheme
        Canvas currentCanvas = canvas == null ? fullScreenCanvas : canvas;
        if (colorScheme != null && currentCanvas != null && textPaint != null) {
            // In line-index mode only the listed lines get a full-width band, and the rest of the
            // bitmap keeps its earlier pixels; otherwise the whole canvas is filled.
            if (!isPerCellColors() && lines != null) {
                int fontHeight = settings.getFontHeight();
                int descent = settings.getDescent();
                int width = size.width();
                for (int i : lines) {
                    int y = ScreenUtils.scaleAndSubtract(i, fontHeight, descent);
                    if (this.screen.isReverseVideo()) {
                        backgroundColor = colorScheme.getDefaultForegroundColor(false);
                    } else {
                        backgroundColor = colorScheme.getDefaultBackgroundColor();
                    }
                    textPaint.setColor(backgroundColor);
                    fillRect(currentCanvas,
                             0,
                             y,
                             width,
                             settings.getAscent(),
                             settings.getDescent(),
                             textPaint);
                }
            } else {
                if (this.screen.isReverseVideo()) {
                    // In reverse video the scheme's default foreground becomes the background
                    // color.
                    backgroundColor = colorScheme.getDefaultForegroundColor(false);
                } else {
                    backgroundColor = colorScheme.getDefaultBackgroundColor();
                }

                textPaint.setColor(backgroundColor);
                currentCanvas.drawPaint(textPaint);
            }
        }
    }

    /**
     * Fills from left to left + width, and from top + ascent to top + descent, which is the band
     * around one text baseline.
     */
    private void fillRect(Canvas canvas,
                          int left,
                          int top,
                          int width,
                          int ascent,
                          int descent,
                          Paint paint) {
        if (canvas != null && paint != null) {
            canvas.drawRect(left,
                            top + ascent,
                            left + width,
                            top + descent,
                            paint);
        }
    }

    /**
     * The net shift is toY - fromY, added to the canvas's current transform; for example, fromY 40
     * and toY 10 move later drawing up by 30 pixels. A target without a canvas is left alone.
     */
    public void scrollCanvas(float fromY, float toY, RenderTarget onTarget) {
        switch (onTarget) {
            case FULL_SCREEN:
                if (this.fullScreenCanvas != null) {
                    this.fullScreenCanvas.translate(0, -fromY);
                    this.fullScreenCanvas.translate(0, toY);
                }
                break;
            case SMALL_PREVIEW:
                if (this.previewCanvas != null) {
                    this.previewCanvas.translate(0, -fromY);
                    this.previewCanvas.translate(0, toY);
                }
                break;
        }
    }
}
