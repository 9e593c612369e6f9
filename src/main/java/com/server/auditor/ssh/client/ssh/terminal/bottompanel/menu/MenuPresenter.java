/*
 * Builds a horizontal row of buttons, one per visible menu item, inside a PopupWindow and places
 * it above an anchor rectangle given relative to the terminal view. Callers must set the menu, the
 * terminal view and the anchor before show(). Each show() rebuilds the buttons, and a popup that
 * is already showing is moved rather than opened again. Clicks go to the item click listener,
 * which may be set or replaced at any time.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valmenex.terminal.view.TerminalView;

/**
 * Shows the visible items of a menu as a row of buttons floating over the window, just above an
 * anchor rectangle given in the terminal view's coordinates.
 */
public class MenuPresenter {

    private final Context context;
    private final Window window;
    private final LinearLayout itemsView;
    private final PopupWindow popup;
    /**
     * set() copies the values, so later changes to the caller's Rect do not move the popup until
     * setAnchorRect is called again.
     */
    private final Rect anchorRect = new Rect();
    private MenuItem.OnMenuItemClickListener itemClickListener;
    private Menu menu;
    private TerminalView terminalView;

    public MenuPresenter(Context context, Window window) {
        this.context = context;
        this.window = window;
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(LinearLayout.HORIZONTAL);
        // WRAP_CONTENT lets the popup size itself to however many buttons show() adds.
        popup = new PopupWindow(itemsView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public MenuPresenter setItemClickListener(MenuItem.OnMenuItemClickListener listener) {
        itemClickListener = listener;
        // Returning this lets the call be chained after the constructor.
        return this;
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setTerminalView(TerminalView terminalView) {
        this.terminalView = terminalView;
    }

    public void setAnchorRect(Rect rect) {
        anchorRect.set(rect);
    }

    public void show() {
        // Buttons from the last show() are removed, so items never appear twice and hidden items
        // drop out.
        itemsView.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
            button.setText(item.getTitle());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when the click happens, so a listener set after show()
                    // still gets the click.
                    if (itemClickListener != null) {
                        itemClickListener.onMenuItemClick(item);
                    }
                }
            });
            itemsView.addView(button);
        }
        // The row is measured without limits to learn its natural height before it is placed,
        // since the popup has not laid it out yet.
        itemsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] origin = new int[2];
        // Adding the terminal view's offset in the window turns the anchor's view coordinates into
        // window coordinates.
        terminalView.getLocationInWindow(origin);
        int x = origin[0] + anchorRect.left;
        // The row's bottom meets the anchor's top, clamped at 0: view at y 100, anchor top 30 and
        // row height 150 give max(0, -20) = 0.
        int y = Math.max(0, origin[1] + anchorRect.top - itemsView.getMeasuredHeight());
        if (popup.isShowing()) {
            // -1 for width and height keeps the current size while moving.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(window.getDecorView(), Gravity.NO_GRAVITY, x, y);
        }
    }

    public void hide() {
        popup.dismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
