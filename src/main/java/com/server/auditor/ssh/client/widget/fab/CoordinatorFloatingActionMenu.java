/*
 * A floating action menu that gets CustomFabBehavior by default inside a CoordinatorLayout, so the
 * whole menu moves clear of snackbars. Its constructors only pass their arguments to the library
 * menu.
 */
package com.server.auditor.ssh.client.widget.fab;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionMenu;

@SuppressWarnings("UnusedDeclaration")
@CoordinatorLayout.DefaultBehavior(CustomFabBehavior.class)
public class CoordinatorFloatingActionMenu extends FloatingActionMenu {
    public CoordinatorFloatingActionMenu(Context context) {
        super(context);
    }

    public CoordinatorFloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorFloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
