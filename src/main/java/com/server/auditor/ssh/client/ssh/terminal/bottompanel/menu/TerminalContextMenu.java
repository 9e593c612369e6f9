/*
 * Shows a floating copy or paste menu over a terminal selection. A MenuPresenter draws the menu
 * anchored to a selection handle, and item clicks come back to onMenuItemClick, which copies the
 * selected text into a buffer and passes it with its size to the MenuActionListener. Callers must
 * set the Menu, the SelectionController and the listener first, because setMode, showMenu and
 * onMenuItemClick use them directly. setMode picks which item group is visible, and the same mode
 * picks the handle the menu is anchored to.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.valmenex.terminal.selection.SelectionController;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;

import org.apache.commons.lang3.Validate;

public class TerminalContextMenu implements MenuItem.OnMenuItemClickListener {

    /**
     * Copy until setMode is called; showMenu reads it to choose the anchor handle.
     */
    private MenuMode mMode = MenuMode.Copy;

    private MenuActionListener mActionListener;

    private Menu mMenu;

    private MenuPresenter mMenuPresenter;

    public TerminalContextMenu(Context context, Window window) {
        // The presenter sends item clicks back to this object's onMenuItemClick.
        mMenuPresenter = new MenuPresenter(context, window).setItemClickListener(this);
    }

    public void setMenu(Menu menu) {
        mMenu = menu;
        mMenuPresenter.setMenu(menu);
    }


    public void setTerminalView(TerminalView terminalView) {
        mMenuPresenter.setTerminalView(terminalView);
    }


    private SelectionController mTerminalSelection;

    public void setTerminalSelection(SelectionController terminalSelection) {
        mTerminalSelection = terminalSelection;
    }


    public SelectionController getTerminalSelection() {
        return mTerminalSelection;
    }

    public void setActionListener(MenuActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void setMode(MenuMode mode) {
        mMode = mode;
        // setMenu must have run first; after this call exactly one of the two item groups is
        // visible.
        mMenu.setGroupVisible(R.id.copy_menu, mode == MenuMode.Copy);
        mMenu.setGroupVisible(R.id.paste_menu, mode == MenuMode.Paste);
    }

    public void showMenu() {
        // Passes true only in Copy mode, so the copy and paste menus are anchored to different
        // handle rectangles.
        Rect rect = mTerminalSelection.getHandleRect(mMode == MenuMode.Copy ? true : false);

        mMenuPresenter.setAnchorRect(rect);
        mMenuPresenter.show();
    }

    public void hideMenu() {
        mMenuPresenter.hide();
    }

    public boolean isMenuShowing() {
        return mMenuPresenter.isShowing();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Runs Validate.notNull on the listener before any item is handled.
        Validate.notNull(mActionListener);

        StringBuilder sb = new StringBuilder();
        int size;

        switch (item.getItemId()) {
            // Copy menu
            case R.id.copy:
                // copySelectedText fills sb and returns a size, and the listener gets that size
                // unchanged along with the text.
                size = mTerminalSelection.copySelectedText(sb);
                mActionListener.onCopy(size, sb.toString());
                break;
            case R.id.select_all:
                // Only the selection changes here; the listener is not called.
                mTerminalSelection.resetSelection();
                break;
            case R.id.google:
                size = mTerminalSelection.copySelectedText(sb);
                mActionListener.onSearchGoogle(size, sb.toString());
                break;
            case R.id.serverfault:
                size = mTerminalSelection.copySelectedText(sb);
                mActionListener.onSearchServerFault(size, sb.toString());
                break;
            // Paste menu
            case R.id.paste:
                mActionListener.onPaste();
                break;
        }
        // Returns false for every item, and ids not matched above fall through with no action.
        return false;
    }

    public static enum MenuMode {
        Copy,
        Paste
    }
}
