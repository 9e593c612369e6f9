/*
 * Shows a popup menu inflated from a menu resource, anchored to a view with top gravity, using the
 * context stored at construction. Each call creates a new popup and passes item clicks to the
 * given listener.
 */
package com.server.auditor.ssh.client.util;

import android.content.Context;
import android.support.annotation.MenuRes;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.View;

public class PopupMenuHelper {
    private Context context;

    public PopupMenuHelper(Context context){
        this.context = context;
    }

    public void showPopupMenu(@MenuRes int resId, View anchor, PopupMenu.OnMenuItemClickListener onMenuItemClickListener){
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.TOP);

        popup.getMenuInflater().inflate(resId, popup.getMenu());
        popup.setOnMenuItemClickListener(onMenuItemClickListener);
        popup.show();
    }
}
