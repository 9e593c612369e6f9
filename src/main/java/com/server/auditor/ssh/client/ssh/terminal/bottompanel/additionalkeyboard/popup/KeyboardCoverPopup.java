/*
 * Shows a popup of key groups that lies over the soft keyboard area and is sized to match the
 * keyboard's height. The constructor puts a grid fed by a KeyGroupAdapter into the window and
 * makes a first size attempt. watchLayout and showAtBottom repeat the sizing, since the keyboard's
 * height is known only once it is on screen. The keyboard height is estimated as the screen height
 * minus the height of the visible display frame.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.popup;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.server.auditor.ssh.client.R;

public class KeyboardCoverPopup extends PopupWindow {

    private View anchorView;
    private Context context;

    public KeyboardCoverPopup(View anchorView, Context context, KeyGroupAdapter keyGroupAdapter, int keyWidth) {
        super(context);

        this.anchorView = anchorView;
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)
                this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GridView gridView = (GridView) inflater.inflate(
                R.layout.keyboard_cover_grid, null);
        gridView.setAdapter(keyGroupAdapter);
        gridView.setColumnWidth(keyWidth);

        setContentView(gridView);
        // Asks that the soft keyboard stay visible while this window has focus, because the
        // popup's size depends on it.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        resizeForKeyboard();
    }

    /**
     * Each call adds another layout listener, so the popup is resized on every global layout pass
     * of the anchor's tree.
     */
    public void watchLayout(){
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeForKeyboard();
            }
        });
    }

    // Match the popup height to the soft keyboard once it is shown
    private void resizeForKeyboard(){
        Rect r = new Rect();
        anchorView.getWindowVisibleDisplayFrame(r);
        int screenHeight = getScreenHeight();
        // For example, with a 1920 px screen and a visible frame from 0 to 1200, the difference is
        // 720 px and becomes the popup height.
        int heightDifference = screenHeight - (r.bottom - r.top);
        // A gap of 100 px or less is not treated as an open keyboard, so the size is left
        // unchanged.
        if (heightDifference > 100 ){
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, heightDifference);
        }
    }

    private int getScreenHeight(){
        // Display metrics are used from API 17 on; older versions fall back to the height of the
        // root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }
        else {
            return anchorView.getRootView().getHeight();
        }
    }

    public void showAtBottom(){
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);

        // Resized after showing because the visible frame may only reflect the keyboard once the
        // window is attached.
        resizeForKeyboard();
    }

    public void setSize(int width, int height){
        setWidth(width);
        setHeight(height);
        // A popup that is showing takes a new size only through update.
        if (isShowing()) {
            update(width, height);
        }
    }
}
