/*
 * Base class for the additional keyboard popups: it reads the terminal style and display metrics,
 * builds a PopupWindow with a grid content view, and places it on screen. A subclass constructor
 * calls super, then setupPopup, then its own populateKeys, since populateKeys needs the gridView
 * that setupPopup creates. Key events in the window are forwarded to the TerminalView if one is
 * set. Dismissing the window resets the key that opened it.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class KeyboardPopup {
    /**
     * Static, so the values read by the latest construction are shared by every popup instance.
     */
    protected static float density;
    protected static int screenWidth;
    /**
     * Computed as the visible frame bottom minus one 38dp key row.
     */
    protected static int keyboardTop;

    /**
     * Key labels filled by subclasses; the adapters read this list.
     */
    protected List<String> keys = new ArrayList<>();
    protected View contentView;
    protected Context context;
    protected GridView gridView;
    protected PopupWindow popupWindow;
    protected KeyTextView anchorKey;
    protected Point offset = new Point();
    protected TerminalView terminalView;
    /**
     * Read once per construction; a style change shows only in popups built afterwards.
     */
    protected String terminalStyle;

    public KeyboardPopup(Context context) {
        this.context = context;

        readStyle();
        readDisplayMetrics();
    }

    private void readStyle(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        terminalStyle = sharedPreferences.getString("terminal_style_setting", "Material Light");
    }

    private void readDisplayMetrics(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;
        screenWidth = displayMetrics.widthPixels;
        Rect rect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        keyboardTop = (int) (rect.bottom - 38 * density);

    }

    protected abstract void populateKeys();

    protected void setupPopup(int width, int height, int layoutId) {
        popupWindow = new PopupWindow(this.context);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setTouchable(true);
        // The default input mode, which ArrowKeysPopup and FunctionKeysPopup replace in their
        // showAt.
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // Any style other than "Material Light" gets the dark background.
        if(!terminalStyle.equals("Material Light")){
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_dark));
        } else {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background_light));
        }

        LayoutInflater inflater = LayoutInflater.from(this.context);
        contentView = inflater.inflate(layoutId, null);
        popupWindow.setContentView(contentView);

        gridView = (GridView) contentView.findViewById(R.id.grid_view_keys);
        setupDismissListener();

        // Lets the content view take focus in touch mode so it can receive the key events below.
        popupWindow.getContentView().setFocusableInTouchMode(true);
        popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back dismisses the popup and is still passed to the terminal view below.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                if(terminalView != null) {
                    terminalView.dispatchKeyEvent(event);
                }
                // Every key event is consumed here, so none reaches other handlers after this
                // listener.
                return true;
            }
        });
    }

    private void setupDismissListener() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The anchor is null until the first showAt, so a dismiss before any show resets
                // nothing.
                if (anchorKey != null)
                    anchorKey.resetState();
            }
        });
    }

    public void showAt(View view) {
        anchorKey = (KeyTextView) view;
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect anchorRect =
                new Rect(location[0], location[1], location[0]
                        + view.getWidth(), location[1] + view.getHeight());

        // Place the popup right above the anchor key
        offset.x =  anchorRect.left;
        offset.y =  anchorRect.top-popupWindow.getHeight();
        popupWindow.showAtLocation(
                view, Gravity.NO_GRAVITY, offset.x, offset.y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow.isShowing())
            popupWindow.dismiss();
    }

    public void setTerminalView(TerminalView terminalView) {
        this.terminalView = terminalView;
    }
}
