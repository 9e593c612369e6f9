/*
 * Manages the floating action button and floating action menu found in the hosting activity's
 * layout rather than in this fragment. Each time a view is built, both are looked up, emptied and
 * hidden, and subclasses then add menu buttons and reveal them. The flags record what was revealed
 * so the selection subclass can show it again after an action mode. Destroying the view hides both
 * again.
 */
package com.server.auditor.ssh.client.fragments.containers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.server.auditor.ssh.client.R;

public abstract class BaseFabFragment extends Fragment {

    /**
     * Set by revealFabMenu, cleared by restoreFabMenu, and read when an action mode ends.
     */
    protected boolean fabMenuWasShown;
    protected boolean fabWasShown;

    /**
     * Both stay null when the activity layout lacks the matching id, which is why every use checks
     * for null.
     */
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the shared controls before the view exists. The activity must already be
        // attached, since initFabs calls getActivity() without a check.
        initFabs();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    public FloatingActionButton getFab() {
        return fab;
    }

    @Nullable
    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    /**
     * The controls are shared by whichever fragment is showing, so an earlier fragment's buttons,
     * icon and enabled state are undone here, and both controls are hidden without animation.
     */
    protected void initFabs() {
        fabMenu = (FloatingActionMenu) getActivity().findViewById(R.id.floating_action_menu);
        if(fabMenu != null) {
            fabMenu.removeAllMenuButtons();
            fabMenu.hideMenu(false);
        }
        fab = (FloatingActionButton) getActivity().findViewById(R.id.floating_action_button);
        if(fab != null) {
            fab.setImageResource(R.drawable.fab_add);
            fab.hide(false);
            fab.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(fab != null)
            fab.hide(false);
        if(fabMenu != null)
            fabMenu.hideMenu(false);
    }

    /**
     * Returns true only when an open menu was closed, with animation; otherwise it returns false
     * and nothing changes.
     */
    public boolean closeFabMenu() {
        if (fabMenu != null && fabMenu.isOpened()) {
            fabMenu.close(true);
            return true;
        }

        return false;
    }

    public interface FabActionListener {
        void onActionSelected();
    }

    /**
     * Does nothing while detached from an activity. The listener must be non-null, because the
     * click handler calls it without a check. Without a menu, the button is built but never added.
     */
    protected void addMenuButton(int title, int drawable, final FabActionListener listener) {
        if (getActivity() != null) {
            FloatingActionButton button = new FloatingActionButton(new ContextThemeWrapper(getActivity(), R.style.FabMenuButtonsStyle));
            button.setImageDrawable(loadScaledIcon(drawable));
            button.setLabelText(getActivity().getResources().getString(title));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onActionSelected();
                    if (fabMenu != null)
                        fabMenu.close(true);
                }
            });
            if(fabMenu != null) {
                fabMenu.addMenuButton(button);
            }
        }
    }

    /**
     * Scales the icon to 80 percent and truncates: a 56 by 56 icon becomes 44 by 44, since 56 *
     * 0.8 = 44.8. The cast means the resource must be a bitmap.
     */
    private Drawable loadScaledIcon(int original) {
        Drawable dr = getResources().getDrawable(original);
        if (dr != null) {
            Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
            dr = new BitmapDrawable(
                    getResources(),
                    Bitmap.createScaledBitmap(
                            bitmap,
                            (int) (dr.getIntrinsicWidth() * 0.8),
                            (int) (dr.getIntrinsicHeight() * 0.8),
                            true));
        }

        return dr;
    }

    /**
     * Shows a hidden menu without animation; the flag is set even when no menu exists.
     */
    protected void revealFabMenu() {
        if(fabMenu != null && fabMenu.isMenuHidden())
            fabMenu.showMenu(false);
        fabMenuWasShown = true;
    }

    /**
     * Undoes revealFabMenu, so the end of an action mode leaves the menu hidden.
     */
    protected void restoreFabMenu() {
        if (fabMenu != null && !fabMenu.isMenuHidden()) {
            fabMenu.hideMenu(false);
        }
        fabMenuWasShown = false;
    }

    /**
     * Shows a hidden fab, and marks it to be shown again when a selection ends; revealFabMenu does
     * the same for the menu.
     */
    protected void revealFab() {
        if (fab != null && fab.isHidden()) {
            fab.show(false);
        }
        fabWasShown = true;
    }

}
