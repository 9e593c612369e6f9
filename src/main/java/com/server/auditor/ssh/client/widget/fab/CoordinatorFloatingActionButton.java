/*
 * A floating action button that gets CustomFabBehavior by default when placed in a
 * CoordinatorLayout, so it moves out of the way of snackbars. Its constructors only pass their
 * arguments to the library button.
 */
package com.server.auditor.ssh.client.widget.fab;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;

import com.github.clans.fab.FloatingActionButton;

@SuppressWarnings("UnusedDeclaration")
@CoordinatorLayout.DefaultBehavior(CustomFabBehavior.class)
public class CoordinatorFloatingActionButton extends FloatingActionButton {
    public CoordinatorFloatingActionButton(Context context) {
        super(context);
    }

    public CoordinatorFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
