/*
 * Adjusts action bar and toolbar appearance at run time: one method reapplies the theme's action
 * bar height and title style to an action bar view, the other tints navigation and action menu
 * icons with one color. Height changes go through reflection on private fields of the parent
 * views. Tinting is deferred with post to the toolbar's message queue.
 */
package com.server.auditor.ssh.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.lang.reflect.Field;

public final class ToolbarUtils {
    public static void applyActionBarHeight(Activity activity, View actionBarView) {
        // Only runs on API 21 and above; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            if (actionBarView == null) {
                // With no view given, looks up the platform's own action_bar id; an id of 0 means
                // the name is unknown and the view stays null.
                int id = activity.getResources().getIdentifier("action_bar", "id", "android");
                if (id != 0)
                    actionBarView = activity.findViewById(id);
            }
            if (actionBarView != null) {
                Context context = actionBarView.getContext();
                int value[] = new int[]{android.R.attr.actionBarStyle, android.R.attr.actionBarSize};
                // Both attributes resolve against the view's own context theme; index 0 gives the
                // action bar style resource and index 1 the height in pixels, each defaulting to 0
                // if absent.
                TypedArray attrs = context.obtainStyledAttributes(value);
                int actionBarStyle = attrs.getResourceId(0, 0);
                int actionBarHeight = attrs.getDimensionPixelSize(1, 0);
                attrs.recycle();
                // Write the themed height into the parent containers' private height fields
                try {
                    // A missing field, a parent of the wrong type or an access failure lands in
                    // the catch and is only printed, so the layout-param and title steps below
                    // still run.
                    View decorView = (View) (actionBarView.getParent());
                    Field mHeight = decorView.getClass().getDeclaredField("mHeight");
                    mHeight.setAccessible(true);
                    mHeight.setInt(decorView, actionBarHeight);
                    View actionBarContainer = (View) (decorView.getParent());
                    Field mActionBarHeight = actionBarContainer.getClass().getDeclaredField("mActionBarHeight");
                    mActionBarHeight.setAccessible(true);
                    mActionBarHeight.setInt(actionBarContainer, actionBarHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ViewGroup.LayoutParams params = actionBarView.getLayoutParams();
                params.height = actionBarHeight;
                actionBarView.setMinimumHeight(actionBarHeight);
                // Reads titleTextStyle from the action bar style and applies it to whichever
                // Toolbar class the view is; other view types keep their title style.
                TypedArray textTitle = context.obtainStyledAttributes(actionBarStyle, new int[]{android.R.attr.titleTextStyle});
                if (actionBarView instanceof Toolbar)
                    ((Toolbar) actionBarView).setTitleTextAppearance(context, textTitle.getResourceId(0, 0));
                else if (actionBarView instanceof android.widget.Toolbar)
                    ((android.widget.Toolbar) actionBarView).setTitleTextAppearance(context, textTitle.getResourceId(0, 0));
                textTitle.recycle();
            }
        }
    }


    public static void tintToolbarIcons(Toolbar toolbar, int iconColor) {
        // SRC_ATOP keeps each icon's shape and alpha and replaces its color; this one filter
        // object is shared by every tinted drawable.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // Only direct children are visited: ImageButtons, and ActionMenuViews whose item
                // views carry their icons as compound drawables.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    final View child = toolbar.getChildAt(i);
                    if (child instanceof ImageButton) {
                        final ImageButton imageButton = (ImageButton) child;
                        imageButton.getDrawable().setColorFilter(colorFilter);
                    }
                    if (child instanceof ActionMenuView) {
                        final ActionMenuView actionMenuView = (ActionMenuView) child;
                        for (int j = 0; j < actionMenuView.getChildCount(); j++) {
                            final View innerChild = ((ActionMenuView) child).getChildAt(j);
                            if (innerChild instanceof ActionMenuItemView) {
                                final ActionMenuItemView itemView = (ActionMenuItemView) innerChild;
                                int drawablesCount = itemView.getCompoundDrawables().length;
                                for (int k = 0; k < drawablesCount; k++) {
                                    if (itemView.getCompoundDrawables()[k] != null) {
                                        final int finalK = k;
                                        // The tint is posted again to the item view and, when it
                                        // runs, re-reads the drawable at index finalK, so it
                                        // colors whatever drawable sits there at that moment.
                                        innerChild.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                itemView.getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
                toolbar.refreshDrawableState();
            }
        });
    }
}
