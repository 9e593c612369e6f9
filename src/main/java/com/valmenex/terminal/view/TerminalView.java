package com.valmenex.terminal.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.KeyMapper;
import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.screen.BitmapRenderer;
import com.valmenex.terminal.screen.TerminalCallbacks;
import com.valmenex.terminal.screen.TerminalDisplay;
import com.valmenex.terminal.selection.SelectionCallback;
import com.valmenex.terminal.selection.SelectionController;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.gesture.NavigationListener;
import com.valmenex.terminal.gesture.TapCallback;
import com.valmenex.terminal.gesture.TapGestureListener;
import com.valmenex.terminal.gesture.TerminalSwipeDetector;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.util.ScreenUtils;
import com.valmenex.terminal.util.UrlFinder;

import java.util.ArrayList;

public class TerminalView extends View implements View.OnKeyListener, NavigationListener {

    /**
     * Height in dp of one toolbar panel; getRows subtracts it once per shown panel after scaling
     * by density, e.g. both panels at density 2 remove (38 + 38) * 2 = 152 px.
     */
    public static float panelHeightDp = 38f;
    /**
     * Receives tap events from the TapGestureListener built in setupGestureDetector, which only
     * sees touches while copy mode is off.
     */
    private final TapCallback gestureCallback = new TapCallback() {
        @Override
        public void onSingleTapConfirmed(MotionEvent e) {
            int row, column;
            // Maps the tap's pixel position to a cell using the character width and font height
            // along with the current column and row counts.
            column = ScreenUtils.clampQuotientFloat((int) e.getX(), getColumns(), getTerminalSettings().getCharWidth());
            row = ScreenUtils.clampQuotient((int) e.getY(), getRows(), getTerminalSettings().getFontHeight());
            // Searches the session text at that cell for links; an empty result is reported as a
            // plain tap, anything else goes to the listener with the event.
            ArrayList<String> foundUrls = new UrlFinder(getTerminalSession()).findUrlsAt(column, row);

            if (foundUrls.isEmpty()) {
                notifyTapWithoutLinks();
            } else {
                notifyLinkTapped(foundUrls, e);
            }
        }

        @Override
        public void onDoubleTap() {
            if (hasTerminalSession()) {
                // A double tap sends a horizontal tab character, and the listener is told "Tab"
                // was sent.
                terminalSession.sendChar((char) 0x09);
                if (null != statusListener) statusListener.onKeySent("Tab");
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long press starts copy mode only while the swipe detector reports taps as enabled.
            if (touchHandler.isTapEnabled()) {
                onLongPressEvent(e);
            }
        }
    };
    /**
     * setMode disables zoom and swipe gestures for COPY_MODE and PASTE_MODE; DEFAULT_MODE leaves
     * them as they were.
     */
    public enum ViewMode {
        DEFAULT_MODE,
        COPY_MODE,
        PASTE_MODE
    }
    private TerminalSession terminalSession;
    private SelectionListener statusListener;
    /**
     * A pressed modifier applies to the next characters sent; the matching locked flag keeps it
     * pressed after those characters go out.
     */
    private boolean altPressed;
    private boolean ctrlPressed;
    private boolean ctrlLocked;
    private boolean altLocked;
    private TerminalSwipeDetector touchHandler;
    /**
     * True means pinch zoom is on and swipe gestures are off; setGestureMode keeps both in step.
     */
    private boolean gestureMode;
    private boolean copyMode;
    private GestureDetector gestureDetector;
    /**
     * Mirrors the display's notification switch so a session attached later gets the same setting.
     */
    private boolean attached;
    private ViewMode mode;
    private float density;
    /**
     * Forces a full re-render on the next syncTerminalSize even when the session size did not
     * change; set at construction and by refreshView.
     */
    private boolean pendingLayout;
    private TerminalScrollerView scrollerView;
    private SelectionController selectionManager;
    /**
     * Registered on each session in setTerminalSession; bell goes to the listener, resize to
     * resizeInternal, scroll repaints two row bands and refresh repaints the whole view.
     */
    private TerminalCallbacks sessionCallback = new TerminalCallbacks() {
        @Override
        public void onBell() {
            notifyRedraw();
        }

        @Override
        public void onResize(int rows, int columns) {
            resizeInternal(rows, columns);
        }

        @Override
        public void onScroll(int lastLineOffset, int offset) {
            // Only acts when the offset moved, so repeated reports of the same row cause no
            // repaint.
            if (lastRowPosition != offset) {
                int charHeight = getTerminalSettings().getFontHeight();
                int descent = getTerminalSettings().getDescent();

                // Pixel top of the row band for the new offset, derived from the offset, font
                // height and descent, then shifted down by the descent.
                int top = ScreenUtils.scaleAndSubtract(offset, (float) charHeight, (float) descent);

                int rowScroll = top + terminalSettings.getDescent();

                // The band at the new offset and the band at the previous offset are both
                // invalidated, so what was drawn at the old position is repainted too.
                postInvalidate(0, rowScroll, getViewRect().width(), rowScroll + charHeight);
                int lastRowScroll = ScreenUtils.scaleAndSubtract(lastRowPosition, (float) charHeight, (float) descent);
                lastRowScroll += terminalSettings.getDescent();
                postInvalidate(0, lastRowScroll, getViewRect().width(), lastRowScroll + charHeight);
                // Remembered for the next call, both for the equality check and for repainting
                // this band later.
                lastRowPosition = offset;
            }

        }

        @Override
        public void onRefresh() {
            TerminalView.this.postInvalidate();
        }
    };
    private TerminalSettings terminalSettings;
    /**
     * Each shown panel takes panelHeightDp off the usable height in getRows.
     */
    private boolean topPanelShown;
    private int lastRowPosition;
    private boolean additionalPanelShown = true;
    private Context context;
    /**
     * Last keyboard visibility reported to the listener; on MNC builds only changes against this
     * value are reported.
     */
    private boolean keyboardShown;
    /**
     * True from initialize until the first resizeSession; resetModifierStates only clears flags
     * while it is set.
     */
    private boolean initializing;
    /**
     * zoom ignores pinch gestures until this is enabled.
     */
    private boolean pinchEnabled;


    public void setGestureMode(boolean gestureMode) {
        this.gestureMode = gestureMode;
        touchHandler.setZoomEnabled(this.gestureMode);
        touchHandler.setGestureEnabled(!this.gestureMode);
    }

    public TerminalView(Context context) {
        super(context);
        initialize(context);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public TerminalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Shared by all constructors; initializing and pendingLayout are set before configure so the
     * modifier reset runs and the first size sync renders in full.
     */
    private void initialize(Context context) {
        initializing = true;
        pendingLayout = true;
        configure(context, null);
        setCopyMode(false);
        setOnKeyListener(this);

    }

    /**
     * Only the first call does any work, guarded by this.context being null; the later calls from
     * resizeSession return at once.
     */
    private void configure(Context context, TerminalSettings terminalSettings) {
        if (null == this.context) {
            // Assigned before anything else so the nested configure call reached through
            // setTerminalSettings and resizeSession finds the context set and returns.
            this.context = context;
            resetModifierStates();
            setPadding(0, 0, 0, 0);
            setFocusableInTouchMode(true);
            requestFocus();
            this.terminalSettings = terminalSettings;
            // With no settings given, defaults are installed through setTerminalSettings, which
            // also attempts a session resize.
            if (null == this.terminalSettings) {
                setTerminalSettings(new TerminalSettings());
            }
            // The listener is still null at construction; setOnTerminalStatusChangedListener hands
            // it over later through setKeySender. The last argument is the font height scaled by
            // screen density.
            touchHandler = new TerminalSwipeDetector(this, context,
                    statusListener,
                    getResources().getDisplayMetrics().density,
                    this.terminalSettings.getFontHeight() * getResources().getDisplayMetrics().density);
            setupGestureDetector();
            setOnTouchListener(touchHandler);
            setFocusable(true);

            // On MNC preview builds size sync is driven by global layout passes instead of
            // onMeasure.
            if (isMncPreview()) {
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        syncTerminalSize();
                    }
                });
            }
        }
    }

    /**
     * Detects the preview build only by its codename containing "MNC".
     */
    private boolean isMncPreview() {
        return Build.VERSION.CODENAME.contains("MNC");
    }

    /**
     * Reports keyboard visibility, snaps the display to its bottom unless copying, and re-renders
     * the full bitmap when the session size changed or a full layout is pending.
     */
    private void syncTerminalSize() {
        boolean visible = isKeyboardVisible();
        // On MNC builds only a change is reported; elsewhere every call reports the current state,
        // changed or not.
        if (isMncPreview()) {
            if (visible != keyboardShown) {
                notifyKeyboardChanged(visible);
                keyboardShown = visible;
            }
        } else {
            notifyKeyboardChanged(visible);
            keyboardShown = visible;
        }

        if (hasTerminalSession()) {
            TerminalDisplay terminalDisplay = getTerminalSession().getDisplay();
            // In copy mode the scroll position is kept so a selection in scrollback stays where
            // the user put it.
            if (!terminalDisplay.isScrolledToBottom() && !isCopyMode()) {
                terminalDisplay.scrollToBottom();
            }
            // resizeSession is evaluated first, so the session is resized on every call;
            // pendingLayout only matters when no resize happened.
            if (resizeSession() || pendingLayout) {
                try {
                    Rect bounds = new Rect();
                    getWindowVisibleDisplayFrame(bounds);
                    // An empty frame returns before pendingLayout is cleared, so the next pass
                    // tries again.
                    if (bounds.width() == 0 || bounds.height() == 0) {
                        return;
                    }
                    // Renders at the frame's right and bottom edges; a non-null result means there
                    // is a new bitmap to draw.
                    if (null != terminalDisplay.renderFullSize(bounds.right, bounds.bottom, true)) {
                        postInvalidate();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (statusListener != null) {
                        statusListener.onOutOfMemory();
                    }
                }
                pendingLayout = false;
            }
        }
    }

    /**
     * Only clears flags during construction; once resizeSession has run, calls leave the modifier
     * state alone.
     */
    private void resetModifierStates() {
        if (initializing) {
            ctrlPressed = false;
            ctrlLocked = false;
            altPressed = false;
            altLocked = false;
        }
    }

    private void setupGestureDetector() {
        TapGestureListener tapGestureListener = new TapGestureListener();
        tapGestureListener.setListener(gestureCallback);
        // This detector only receives events that onTouchEvent forwards while copy mode is off.
        gestureDetector = new GestureDetector(context, tapGestureListener);

    }

    private void sendKey(int keyCode, KeyEvent event) {

        try {
            char[] chars;
            // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string from
            // getCharacters; any other event is mapped to one character by KeyMapper.
            if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                chars = event.getCharacters().toCharArray();
            } else {
                chars = new char[]{KeyMapper.toChar(keyCode, event)};
            }
            sendChars(chars);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every character goes out with the current Ctrl and Alt flags; after the whole batch,
     * unlocked modifiers are released and the listener is told. For example with Ctrl pressed but
     * not locked, typing c sends c with Ctrl, then ctrlPressed turns false and Key_Ctrl false is
     * reported; with Ctrl locked it stays on.
     */
    private void sendChars(char[] keys) {
        for (char key : keys) {
            getTerminalSession().sendCharWithModifiers(key, ctrlPressed, altPressed);
        }
        if (!this.altLocked && altPressed) {
            this.altPressed = false;
            notifyKeyChanged(TerminalKey.Key_Alt, this.altPressed);
        }
        if (!this.ctrlLocked && ctrlPressed) {
            this.ctrlPressed = false;
            notifyKeyChanged(TerminalKey.Key_Ctrl, this.ctrlPressed);
        }
    }

    private void notifyKeyChanged(TerminalKey terminalKey, boolean state) {
        if (null != statusListener) {
            statusListener.onModifierKeyChanged(this, terminalKey, state);
        }
    }

    /**
     * Full display height minus the view's measured height, e.g. 1920 - 1800 = 120 px.
     */
    private int getViewTopOffset() {
        DisplayMetrics metric = Resources.getSystem().getDisplayMetrics();
        int yDisplaySize = metric.heightPixels;
        return yDisplaySize - getMeasuredHeight();
    }

    private Rect getViewRect() {
        int offset = getViewTopOffset();
        // Both operands are ints, so the division truncates and the width is cut to whole cells:
        // 1080 px at 17 px per character gives 63 cells, 1071 px.
        int visibleWidth = Math.round(getWidth() / getTerminalSettings().getCharWidth());
        visibleWidth *= getTerminalSettings().getCharWidth();
        int[] viewLocation = {0, 0};
        getLocationOnScreen(viewLocation);
        // Left and top are screen coordinates, with the top moved up by the view offset and down
        // by the font size; right is the cell-aligned width and bottom the view height.
        return new Rect(viewLocation[0], viewLocation[1] - offset + terminalSettings.getFontSize(), visibleWidth, getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        // Off MNC builds every measure pass resyncs the terminal size.
        if (!isMncPreview()) {
            syncTerminalSize();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On MNC builds this flips the remembered keyboard state, so the next global layout
        // re-reports visibility even if it did not change: with keyboardShown true and the
        // keyboard still visible, the flip makes the comparison differ and true is sent again.
        if (isMncPreview()) {
            keyboardShown = !keyboardShown;
        }
    }

    /**
     * A bell is forwarded to the listener's onBell; no repaint happens here.
     */
    private void notifyRedraw() {
        if (statusListener != null) {
            statusListener.onBell();
        }
    }

    /**
     * Passes the requested size together with the view's current rows and columns.
     */
    private void notifyResize(int rows, int columns) {
        if (null != statusListener) {
            statusListener.onResizeRequested(rows, columns, getRows(), getColumns());
        }
    }

    private void notifyKeyboardChanged(boolean visible) {
        if (null != statusListener) {
            statusListener.onKeyboardVisibilityChanged(this, visible);
        }
    }

    private void notifyTapWithoutLinks() {
        if (null != statusListener) {
            statusListener.onTapWithoutLinks(this);
        }
    }

    private void onLongPressEvent(MotionEvent event) {
        startCopyMode(event);
    }

    private void notifyLinkTapped(ArrayList<String> link, MotionEvent event) {
        if (null != statusListener) {
            statusListener.onLinksTapped(this, link, event);
        }
    }

    /**
     * A requested width beyond the view's columns goes to the listener instead of being applied;
     * e.g. with 80 columns available a request for 132 is forwarded, while 80 or fewer resizes the
     * session with the window frame size.
     */
    private void resizeInternal(int rows, int columns) {
        if (columns > getColumns()) {
            notifyResize(rows, columns);
        } else {
            Log.d("TerminalView", "makeInternalResize() called with: " + "rows = [" + rows + "], columns = [" + columns + "]");
            Rect bounds = getViewFrame();
            getTerminalSession().resize(rows, columns, bounds.width(), bounds.height());
        }
    }

    /**
     * Treats the keyboard as shown when the visible frame is shorter than the screen minus the
     * status bar, taken as the frame's top: screen 1920, top 60, frame height 1000 is below 1860,
     * so visible. Edit mode and a missing or empty frame count as hidden.
     */
    private boolean isKeyboardVisible() {
        if (isInEditMode()) {
            return false;
        }
        int statusBarHeight;
        int screenHeight;
        screenHeight = ScreenUtils.getScreenBounds(getContext()).height();
        Rect visibleFrame = ScreenUtils.getVisibleFrame(getContext());
        if (visibleFrame == null || visibleFrame.height() == 0) {
            return false;
        }
        statusBarHeight = visibleFrame.top;
        boolean keyboardVisible = visibleFrame.height() < screenHeight - statusBarHeight;
        return keyboardVisible;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttr) {
        // Asks the IME for no fullscreen extract UI and no Enter action, and declares the input as
        // text with password variation.
        outAttr.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        outAttr.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        outAttr.privateImeOptions = "nm";

        // The connection is not a full editor (false), so committed text reaches the view as key
        // events rather than being kept in an editable buffer.
        return new BaseInputConnection(TerminalView.this, false) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                if (0 == afterLength && 0 == beforeLength) {
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                }
                while (0 < beforeLength) {
                    sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    beforeLength--;
                }
                return true;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor or before a session is attached.
        if (isInEditMode() || null == terminalSession) {
            return;
        }

        // This first render only checks that the display has a bitmap; the drawn bitmap is the
        // region matching the view rectangle.
        Bitmap bitmap = terminalSession.getDisplay().renderRegion(null, false);
        if (null != bitmap) {
            Rect bounds = getViewRect();
            Bitmap render = terminalSession.getDisplay().renderRegion(bounds, true);
           canvas.drawBitmap(render, 0, 0, null);
        }

        // The selection overlay is drawn over the terminal bitmap, so it must follow the bitmap
        // draw.
        if (isCopyMode()) {
            if (null != selectionManager && selectionManager.isSelectionActive()) {
                selectionManager.draw(canvas);
            }
        }
    }

    /**
     * Renders the whole display again at the next layout pass.
     */
    public void refreshView() {
        // requestLayout leads to onMeasure, which calls syncTerminalSize off MNC builds; on MNC
        // builds the global layout listener does.
        pendingLayout = true;
        requestLayout();
    }

    public void setCursorVisible(boolean visible) {
        if (terminalSession != null && terminalSession.getDisplay() != null) {
            // Forwards the flag to the display's setRendererEnabled and schedules a redraw;
            // without a session or display nothing happens.
            terminalSession.getDisplay().setRendererEnabled(visible);
            postInvalidate();
        }
    }

    public void setRenderTarget(BitmapRenderer.RenderTarget renderTarget) {
        if (terminalSession != null && terminalSession.getDisplay() != null) {
            terminalSession.getDisplay().setRenderMode(renderTarget);
        }
    }

    /**
     * Returns true for keys it handles itself, including Ctrl and Alt, which only set flags, and
     * false for any other key so the caller falls back to character mapping.
     */
    private boolean handleKeyCode(KeyEvent event) {
        /* Handle cursor keys */
        boolean propagate = true;
        // When the display reports cursor keys via CSI, arrows, Home and End send their APP
        // variants.
        boolean applicationCursor = getTerminalSession().getDisplay().isCursorViaCsi();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_UpArrow_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_UpArrow);
                }
                break;

            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_DownArrow_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_DownArrow);
                }
                break;

            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_LeftArrow_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_LeftArrow);
                }
                break;

            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_RightArrow_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_RightArrow);
                }
                break;
            }

            /* Alt and Ctrl keys */
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT: {
                // altPressed is set only when the meta state holds a bit besides META_ALT_ON, such
                // as the side-specific left or right Alt flag.
                if (0 < (event.getMetaState() & (~KeyEvent.META_ALT_ON))) {
                    altPressed = true;
                }
                break;
            }
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT: {
                // Stays set until sendChars releases it after the next characters, unless locked.
                ctrlPressed = true;
                break;
            }
            case KeyEvent.KEYCODE_PAGE_UP: {
                terminalSession.sendKey(TerminalKey.Key_Page_Up);
                break;
            }
            case KeyEvent.KEYCODE_PAGE_DOWN: {
                terminalSession.sendKey(TerminalKey.Key_Page_Down);
                break;
            }
            case KeyEvent.KEYCODE_ENTER: {
                // Enter always sends carriage return, followed by line feed when the display is in
                // line feed mode.
                boolean mapCRToCRLF = getTerminalSession().getDisplay().isLineFeedMode();
                getTerminalSession().sendByte((byte) 0x0d);
                if (mapCRToCRLF) {
                    getTerminalSession().sendByte((byte) 0x0a);
                }
                break;
            }
            case KeyEvent.KEYCODE_DEL: {
                // In Delete backspace mode the backspace key code is sent; in any other mode
                // Ctrl+H is sent.
                if (terminalSettings.getBackspaceMode() == TerminalSettings.BackspaceMode.Delete) {
                    terminalSession.sendKey(TerminalKey.Key_BackSpace);
                } else {
                    terminalSession.sendCharWithModifiers('H', true, false);
                }
                break;
            }
            case KeyEvent.KEYCODE_F1: {
                terminalSession.sendKey(TerminalKey.Key_F1);
                break;
            }
            case KeyEvent.KEYCODE_F2: {
                terminalSession.sendKey(TerminalKey.Key_F2);
                break;
            }
            case KeyEvent.KEYCODE_F3: {
                terminalSession.sendKey(TerminalKey.Key_F3);
                break;
            }
            case KeyEvent.KEYCODE_F4: {
                terminalSession.sendKey(TerminalKey.Key_F4);
                break;
            }
            case KeyEvent.KEYCODE_F5: {
                // F5 through F10 pick a VT100 or an xterm sequence by terminal type; F1 to F4, F11
                // and F12 have one variant each.
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F5_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F5_XTERM);
                }
                break;
            }

            case KeyEvent.KEYCODE_F6: {
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F6_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F6_XTERM);
                }
                break;
            }
            case KeyEvent.KEYCODE_F7: {
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F7_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F7_XTERM);
                }
                break;
            }
            case KeyEvent.KEYCODE_F8: {
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F8_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F8_XTERM);
                }
                break;
            }
            case KeyEvent.KEYCODE_F9: {
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F9_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F9_XTERM);
                }
                break;
            }
            case KeyEvent.KEYCODE_F10: {
                if (terminalSession.getTerminalType() == TerminalType.VT100) {
                    terminalSession.sendKey(TerminalKey.Key_F10_VT100);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_F10_XTERM);
                }
                break;
            }

            case KeyEvent.KEYCODE_F11: {
                terminalSession.sendKey(TerminalKey.Key_F11_XTERM);
                break;
            }
            case KeyEvent.KEYCODE_F12: {
                terminalSession.sendKey(TerminalKey.Key_F12_XTERM);
                break;
            }
            case KeyEvent.KEYCODE_MOVE_HOME: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_Home_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_Home);
                }
                break;
            }
            case KeyEvent.KEYCODE_MOVE_END: {
                if (applicationCursor) {
                    terminalSession.sendKey(TerminalKey.Key_End_APP);
                } else {
                    terminalSession.sendKey(TerminalKey.Key_End);
                }
                break;
            }
            case KeyEvent.KEYCODE_ESCAPE: {
                terminalSession.sendKey(TerminalKey.Key_Esc);
                break;
            }
            default: {
                propagate = false;
            }
        }
        return propagate;
    }

    /**
     * Always reports the key as consumed, even when sendKey swallowed an exception.
     */
    private boolean handleCharKey(int keyCode, KeyEvent event) {
        sendKey(keyCode, event);
        return true;
    }

    private boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Only key-down and multiple-character events are handled, and only with a session;
        // anything else returns false.
        if ((event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) && hasTerminalSession()) {
            TerminalDisplay terminalDisplay = getTerminalSession().getDisplay();
            // Typing snaps a scrolled-back display to the bottom before the key is sent.
            if (!terminalDisplay.isScrolledToBottom()) {
                terminalDisplay.scrollToBottom();
                postInvalidate();
            }
        } else {
            return false;
        }

        // Modifiers held on the event become the view's flags, which stay set until sendChars
        // releases them.
        if (event.isCtrlPressed()) {
            ctrlPressed = true;
        }
        if (event.isAltPressed()) {
            altPressed = true;
        }
        if (handleKeyCode(event)) {
            return true;
        } else if (!event.isSystem()) {
            return handleCharKey(keyCode, event);
        }
        return false;
    }

    /**
     * Registered on the view itself in initialize. In copy mode any key clears the selection; BACK
     * is skipped entirely so it falls through to the system. The default onKeyDown handling runs
     * first and its result is combined with the terminal's.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean osPropagation = false, result = false;
        if (isCopyMode()) {
            if (null != selectionManager) {
                selectionManager.clearSelection();
            }
        }
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            osPropagation = super.onKeyDown(keyCode, event);
            result = handleKeyEvent(keyCode, event);
        }
        return osPropagation || result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Outside copy mode touches drive taps, double taps and long presses; in copy mode they
        // drive the selection, refreshed with the current settings and session on every event.
        if (!isCopyMode()) {
            gestureDetector.onTouchEvent(ev);
        } else if (!hasTerminalSession()) {
            return super.onTouchEvent(ev);
        } else {
            if (getTerminalSession() != null && selectionManager != null) {
                selectionManager.setMetrics(getTerminalSettings());
                selectionManager.setTerminal(getTerminalSession());
                selectionManager.onTouch(this, ev);
            }
            postInvalidate();
        }
        // The base view's result is returned in every branch.
        return super.onTouchEvent(ev);
    }

    private boolean hasTerminalSession() {
        return null != getTerminalSession();
    }

    private TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    /**
     * New settings become the display's callback, then the session is resized since font metrics
     * change the row and column counts.
     */
    public void setTerminalSettings(TerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;
        if (terminalSession != null) {
            terminalSession.getDisplay().setCallback(this.terminalSettings);
        }
        resizeSession();
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    /**
     * Registers the view's callbacks, applies the stored attached flag, hands the display the
     * settings and builds a new selection controller for this session.
     */
    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
        if (hasTerminalSession()) {
            this.terminalSession.setCallbacks(sessionCallback);
            this.terminalSession.getDisplay().setNotificationsEnabled(attached);
        }
        terminalSession.getDisplay().setCallback(terminalSettings);
        setupSelectionManager();
    }


    private void setupSelectionManager() {
        // A finished selection ends copy mode and tells the listener; scroll requests from the
        // selection scroll the buffer without shifting the selection again.
        SelectionCallback callback = new SelectionCallback() {
            @Override
            public void onSelectionChanged() {
                setCopyMode(false);
                postInvalidate();
                if (statusListener != null) {
                    statusListener.onCopyModeFinished();
                }
            }

            @Override
            public void onScrollRequested(int numLines, boolean up) {
                scrollBuffer(numLines, up, false);
            }

            @Override
            public void onHandleGrabbed(boolean grabbing) {
            }
        };

        // The controller starts from a snapshot taken from the display's saveState when the
        // session is set.
        selectionManager = new SelectionController(context, terminalSession.getDisplay().saveState(), statusListener);
        selectionManager.setCallback(callback);
    }


    /**
     * Ends the initialization phase for good. With zero rows or columns nothing is resized and
     * false is returned; otherwise the session's resize result is returned, which syncTerminalSize
     * uses to decide on a full re-render.
     */
    public boolean resizeSession() {
        boolean resized = false;
        initializing = false;
        int rows = getRows();
        int columns = getColumns();
        if (0 != rows && 0 != columns) {
            configure(context, getTerminalSettings());
            if (hasTerminalSession()) {
                Rect bounds = new Rect();
                getWindowVisibleDisplayFrame(bounds);
                resized = getTerminalSession().resize(rows, columns, bounds.width(), bounds.height());
            }
        }
        return resized;
    }


    /**
     * Changes the row count from the next size computation on, and lets the selection offset its
     * handles for the panel.
     */
    public void setTopPanelShow(boolean show) {
        this.topPanelShown = show;
        if (selectionManager != null) {
            selectionManager.setOffsetForFinger(show);
        }
    }


    /**
     * Acts only on an actual change and with a session display, resyncing at once so the row count
     * gains or loses the panel height.
     */
    public void setAdditionalPanelShown(boolean val) {
        if (additionalPanelShown != val) {
            this.additionalPanelShown = val;
            if (terminalSession != null && terminalSession.getDisplay() != null) {
                if (scrollerView != null) {
                    scrollerView.setAdditionalPanelVisibility(val);
                }
                syncTerminalSize();
                postInvalidate();
            }
        }
    }

    /**
     * Columns are the visible frame's right edge divided by the character width with integer
     * division: 1080 / 17 gives 63. A zero width is logged and reported, and 1 is returned.
     */
    public int getColumns() {
        int charWidth = getTerminalSettings().getCharWidth();
        int columns = 1;
        if (0 == charWidth) {
            ExceptionReporter.getDefaultInstance().getCallback().logAction("Char width", Integer.toString(charWidth));
            Log.e("Char width", Integer.toString(charWidth));
        } else {
            Rect bounds = new Rect();
            getWindowVisibleDisplayFrame(bounds);
            columns = bounds.right / charWidth;
        }
        return columns;
    }

    /**
     * Rows are the frame bottom minus shown panels, over the font height, truncated: bottom 1920,
     * both panels, density 3 gives 1920 - 228 = 1692, and 1692 / 40 gives 42. A negative result
     * becomes 0, and a zero font height returns 1.
     */
    public int getRows() {

        int charHeight = getTerminalSettings().getFontHeight();
        int rows = 1;
        if (0 == charHeight) {
            ExceptionReporter.getDefaultInstance().getCallback().logAction("Char height", Integer.toString(charHeight));
            Log.e("Char height", Integer.toString(charHeight));
        } else {
            Rect bounds = new Rect();
            getWindowVisibleDisplayFrame(bounds);
            float additionalPanelHeight = additionalPanelShown ? panelHeightDp : 0f;
            float topPanelHeight = topPanelShown ? panelHeightDp : 0f;
            // density is 0 until setDensityScreen is called, so panels subtract nothing before
            // then.
            rows = (int) ((bounds.bottom - (additionalPanelHeight + topPanelHeight) * density) / charHeight);
            if (rows < 0) {
                rows = 0;
            }
        }
        return rows;
    }

    public Rect getViewFrame() {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /**
     * The listener hears only about turning Ctrl on; turning it off here is silent.
     */
    public void setUseCtrl(boolean state, boolean locked) {
        this.ctrlPressed = state;
        this.ctrlLocked = locked;
        if (this.ctrlPressed) {
            notifyKeyChanged(TerminalKey.Key_Ctrl, this.ctrlPressed);
        }
    }

    public void setUseAlt(boolean state, boolean locked) {
        this.altPressed = state;
        this.altLocked = locked;
        if (this.altPressed) {
            notifyKeyChanged(TerminalKey.Key_Alt, this.altPressed);
        }

    }

    public void setTerminalScrollerView(TerminalScrollerView scrollerView) {
        this.scrollerView = scrollerView;
    }


    /**
     * In copy mode with fixSelectionToScroll, the selection is moved by the same number of lines
     * first. Up calls moveCursorRight and down calls moveCursorLeft on the display with the line
     * count, then the scrollbar is shown.
     */
    public void scrollBuffer(int numLines, boolean up, boolean fixSelectionToScroll) {
        TerminalSession terminalSession = getTerminalSession();
        if (null != terminalSession) {
            if (isCopyMode() && fixSelectionToScroll) {
                selectionManager.scrollLines(numLines, up);
            }
            if (up) {
                terminalSession.getDisplay().moveCursorRight(numLines);
            } else {
                terminalSession.getDisplay().moveCursorLeft(numLines);
            }

            if (scrollerView != null) {
                scrollerView.showScrollbar();
            }
            postInvalidate();
        }

    }

    /**
     * The listener can be set before or after the session; existing selection and touch handlers
     * receive it too.
     */
    public void setOnTerminalStatusChangedListener(SelectionListener listener) {
        statusListener = listener;
        if (selectionManager != null) {
            selectionManager.setListener(statusListener);
        }
        if (touchHandler != null) {
            touchHandler.setKeySender(statusListener);
        }
    }

    /**
     * Leaves copy mode and writes the text to the session as is, without modifier flags.
     */
    public void pasteText(String text) {
        setCopyMode(false);
        postInvalidate();
        TerminalSession terminalSession = getTerminalSession();
        if (terminalSession != null) {
            terminalSession.write(text);
        }
    }

    /**
     * The starting event is passed to the selection controller as its first touch, so the
     * selection begins where the long press happened.
     */
    public void startCopyMode(MotionEvent event) {
        if (getTerminalSession() != null) {
            setCopyMode(true);
            if (selectionManager != null) {
                selectionManager.setMetrics(getTerminalSettings());
                selectionManager.setTerminal(getTerminalSession());
                selectionManager.onTouch(this, event);
            }
            postInvalidate();
        }
    }

    /**
     * Used by the navigation callbacks; snaps the display to the bottom before sending, like typed
     * keys.
     */
    public void sendSpecialKey(TerminalKey key) {
        TerminalSession terminalSession = getTerminalSession();
        if (terminalSession != null) {
            TerminalDisplay terminalDisplay = terminalSession.getDisplay();
            if (!terminalDisplay.isScrolledToBottom()) {
                terminalDisplay.scrollToBottom();
                postInvalidate();
            }
            terminalSession.sendKey(key);
        }
    }

    public void setCopyMode(boolean value) {
        // Only sets the flag; callers post their own redraw.
        copyMode = value;
    }

    private boolean isCopyMode() {
        return copyMode;
    }

    @Override
    public void zoom(float distance) {

        // A distance of 1.0 or more grows the font one step and anything smaller shrinks it: 1.2
        // gives +1, 0.8 gives -1.
        int sign = distance >= 1.0 ? 1 : -1;
        if (pinchEnabled) {
            changeFontSize(sign);
        }
    }

    /**
     * Accepts sizes from 2 to 72 times density, e.g. 6 to 216 at density 3; out-of-range sizes
     * only log a warning.
     */
    private void changeFontSize(int sign) {
        TerminalSettings terminalSettings = getTerminalSettings();
        int oldFontSize = terminalSettings.getFontSize();
        int newFontSize = oldFontSize + sign;
        // Captured before the settings change so the renderer can be resized from the old font
        // height to the new one.
        int charHeight = terminalSettings.getFontHeight();
        if (newFontSize != oldFontSize && newFontSize <= 72 * density && newFontSize >= 2 * density) {
            terminalSettings.setFontSize(newFontSize);
            setTerminalSettings(terminalSettings);
            resizeSession();
            terminalSession.getDisplay().resizeRenderer(charHeight, getTerminalSettings().getFontHeight());
            // Auto-redraw is switched on just for this one draw of the view rectangle, then off
            // again.
            terminalSession.getDisplay().setAutoRedraw(true);
            terminalSession.getDisplay().drawCanvas(null, new Integer[0], getViewRect());
            terminalSession.getDisplay().setAutoRedraw(false);
            postInvalidate();
            // Scrollback is set to the font size divided by density, e.g. 45 at density 3 gives
            // 15.
            terminalSession.setScrollback((int) ((float) newFontSize / density));
            if (statusListener != null) {
                statusListener.onFontSizeChanged(this);
            }
        } else {
            Log.w("SShActivity", "onFontSizeChange()... Incorrect value of size");
        }
    }

    public void increaseFontSize() {
        changeFontSize(1);
    }

    public void decreaseFontSize() {
        changeFontSize(-1);
    }

    /**
     * Same CSI check as handleKeyCode, but through sendSpecialKey so the display scrolls to the
     * bottom first.
     */
    @Override
    public void arrowUp() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_UpArrow_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_UpArrow);
        }
    }

    @Override
    public void arrowRight() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_RightArrow_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_RightArrow);
        }
    }

    @Override
    public void arrowLeft() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_LeftArrow_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_LeftArrow);
        }
    }

    @Override
    public void arrowDown() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_DownArrow_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_DownArrow);
        }
    }

    @Override
    public void pageDown() {
        sendSpecialKey(TerminalKey.Key_Page_Down);
    }

    @Override
    public void pageUp() {
        sendSpecialKey(TerminalKey.Key_Page_Up);
    }

    @Override
    public void end() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_End_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_End);
        }
    }

    @Override
    public void home() {
        if (getTerminalSession().getDisplay().isCursorViaCsi()) {
            sendSpecialKey(TerminalKey.Key_Home_APP);
        } else {
            sendSpecialKey(TerminalKey.Key_Home);
        }
    }

    public void setSwipeDetectorTimerTick(int timerTick) {
        touchHandler.setTickInterval(timerTick);
    }

    /**
     * The sign picks the direction and the count is passed on unchanged, sign included;
     * fingerScroll decides whether a copy-mode selection moves with it.
     */
    @Override
    public void scroll(int lines, boolean fingerScroll) {
        scrollBuffer(lines, lines > 0, fingerScroll);
    }

    /**
     * Stored even without a session so setTerminalSession can apply it later.
     */
    public void setAttachedView(boolean val) {
        if (hasTerminalSession()) {
            getTerminalSession().getDisplay().setNotificationsEnabled(val);
        }
        this.attached = val;
    }

    /**
     * Used by getRows for panel heights and by changeFontSize for its limits and scrollback value.
     */
    public void setDensityScreen(float density) {
        this.density = density;
    }

    public void setMode(final ViewMode mode) {
        // Only copy and paste modes change the touch handler; the stored mode is not read
        // elsewhere in this class.
        this.mode = mode;
        switch (mode) {
            case PASTE_MODE:
            case COPY_MODE:
                touchHandler.setZoomEnabled(false);
                touchHandler.setGestureEnabled(false);
                break;
            default:
                break;
        }
    }

    public void setIsLongPressGranted(boolean state) {
        // Switches the whole swipe detector on or off, which also gates long press through
        // isTapEnabled.
        this.touchHandler.setEnabled(state);
    }

    public SelectionController getTerminalSelectionManager() {
        return selectionManager;
    }

    public void setPinchIsEnabled(boolean state) {
        this.pinchEnabled = state;
    }

}
