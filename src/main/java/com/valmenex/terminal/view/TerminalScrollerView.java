/*
 * Draws a fading vertical scrollbar near the right edge for the attached terminal session. Each
 * onDraw takes the rows, scroll offset and cursor index from TerminalDisplay and turns them into a
 * track and a thumb. Each onDraw also lowers both alphas through fade and schedules another draw
 * 100 ms later until both reach zero. showScrollbar restores the alphas and starts the fade again.
 * Nothing is drawn until setTerminalSession supplies a session with a display.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.session2.TerminalSession;

public class TerminalScrollerView extends View {

    /**
     * Grey base colour; its alpha is replaced on every draw.
     */
    private int color = 0xFF888888;
    private int trackAlpha = 51;
    private int thumbAlpha = 153;
    /**
     * The thumb loses 3 per step and the track 1, so 153 and 51 both reach zero together after 51
     * steps.
     */
    private int fadeMultiplier = 3;
    private int fadeStep = 1;

    /**
     * In pixels; used as the offset from the edges and also cut from the track and thumb lengths.
     */
    private float margin = 10;

    private Paint thumbPaint = new Paint();
    private Paint trackPaint = new Paint();

    private TerminalSession terminalSession;
    private float density;
    /**
     * When true, the panel height in dp times density is taken off the track height.
     */
    private boolean additionalPanelVisible = true;

    public TerminalScrollerView(Context context) {
        super(context);
        init();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TerminalScrollerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(terminalSession != null && terminalSession.getDisplay() != null) {
            TerminalDisplay terminal = terminalSession.getDisplay();

            float rows = terminal.getRows();
            // Example: 24 rows with offset 76 gives 100 lines; with a track height of 1000, the
            // thumb is 240 tall and y is the cursor index times 10.
            float bufferLines = terminal.getScrollOffset() + rows;
            float cursorRow = terminal.getCursorIndex();

            Rect outRect = new Rect();
            getWindowVisibleDisplayFrame(outRect);

            float trackWidth = 5;
            float trackHeight = outRect.bottom - 5 - (additionalPanelVisible ? TerminalView.panelHeightDp * density : 0);

            float y = cursorRow * trackHeight / bufferLines;
            float height =  rows * trackHeight / bufferLines;

            // Both branches draw, but only the not-yet-faded branch schedules another frame, so
            // the animation stops after the frame drawn at alpha zero, about 5 seconds after
            // showScrollbar.
            if (fade()) {
                drawTrack(canvas, trackWidth, trackHeight);
                drawThumb(canvas, trackWidth, y, height);
            } else {
                drawTrack(canvas, trackWidth, trackHeight);
                drawThumb(canvas, trackWidth, y, height);
                postInvalidateDelayed(100);
            }
        }

    }

    private void drawThumb(Canvas canvas, float width, float y, float height) {
        int colorThumb = Color.argb(thumbAlpha, Color.red(color), Color.green(color), Color.blue(color));
        thumbPaint.setColor(colorThumb);
        // Drawn in the coordinates translated by drawTrack, so drawThumb must run after drawTrack.
        canvas.drawRect(0, y, width, y + height - margin, thumbPaint);
    }

    private void drawTrack(Canvas canvas, float width, float height) {
        int colorTrack = Color.argb(trackAlpha, Color.red(color), Color.green(color), Color.blue(color));
        trackPaint.setColor(colorTrack);
        // No save or restore is done, so this translation stays in effect for the rest of this
        // onDraw.
        canvas.translate(getWidth() - width - margin, margin);
        canvas.drawRect(0, 0, width, height - margin, trackPaint);
    }

    // Steps both alphas down; true once both have faded out completely.
    private boolean fade() {
        if (trackAlpha > 0) {
            trackAlpha -= fadeStep;
        } else {
            // Clamps any overshoot below zero so that the completion check can succeed.
            trackAlpha = 0;
        }

        if (thumbAlpha > 0) {
            thumbAlpha -= fadeMultiplier * fadeStep;
        } else {
            thumbAlpha = 0;
        }

        return thumbAlpha == 0 && trackAlpha == 0;
    }

    public void showScrollbar() {
        // Resets to the starting alphas, which restarts a full fade from the next draw.
        trackAlpha = 51;
        thumbAlpha = 153;
        postInvalidate();
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
    }

    public void setAdditionalPanelVisibility(boolean isVisible) {
        additionalPanelVisible = isVisible;
    }
}
