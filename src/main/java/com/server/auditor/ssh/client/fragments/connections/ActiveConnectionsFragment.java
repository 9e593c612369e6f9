/*
 * Lists the open terminal sessions so a snippet set through setSnippet can be run or pasted into
 * the ones the user checks. While its view exists it posts a FragmentVisibilityEvent with false,
 * and it posts true once the view is torn down. Clicking an item starts or updates a contextual
 * action mode, whose run and paste items appear only when a snippet is present. Choosing one of
 * them sizes each chosen session to the screen and writes the snippet's expression into it. With
 * one session checked it also opens that terminal. With several it goes back and reports the
 * outcome in a Snackbar.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.EventBusHolder;

public class ActiveConnectionsFragment extends ConnectionsFragment {

    /**
     * Stays null until setSnippet is called; the run and paste paths dereference it, so it must be
     * set before the action mode can offer them.
     */
    private SnippetItem snippet = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The action mode title is the number of checked sessions, refreshed each time onItemClick
        // invalidates the mode.
        mode.setTitle(Integer.toString(getCheckedIds().length));
        if (snippet != null) {
            menu.findItem(R.id.run).setVisible(true);
            menu.findItem(R.id.paste).setVisible(true);
            return true;
        }
        // Returning false leaves the menu unchanged, so without a snippet the run and paste items
        // stay hidden.
        return false;
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        if (getFab() != null) {
            // The FAB is hidden at setup, and the empty reveal overrides below keep it from coming
            // back.
            getFab().hide(true);
        }
    }

    /**
     * Left empty so the FAB menu stays hidden here.
     */
    @Override
    protected void revealFabMenu() {

    }

    /**
     * Left empty so the FAB stays hidden.
     */
    @Override
    protected void revealFab() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getAdapter() instanceof SectionGridAdapter) {
            ((SectionGridAdapter) getAdapter()).setAnimationDuration(300L);
        }

        // The first click opens the action mode; later clicks either close it when nothing is left
        // checked or invalidate it so the count title and menu are prepared again.
        if (!inSelectionMode) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(this);
        } else if (getCheckedIds().length == 0) {
            actionMode.finish();
        } else {
            actionMode.invalidate();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unhandled, so selection starts only through a normal
        // click.
        return false;
    }

    /**
     * Single-session path: the checked id is used directly as the adapter position. After the
     * write, onConnectionSelected on the selection listener takes the user to that terminal.
     */
    private void runOrPasteOnItem(MenuItem item, int position) {
        UsedHost connection = ((UsedHost) getAdapter().getItem(position));
        // The snippet's enabled flag carries the mode: true for run and false for paste.
        // sendSnippetToTerminal reads it to decide whether to add a newline.
        snippet.setEnabled(item.getItemId() == R.id.run);
        sendSnippetToTerminal(connection);
        selectionListener.onConnectionSelected(connection, position);
    }

    private void sendSnippetToTerminal(Connection connection) {
        SessionManager sessionManager = SessionManager.getInstance();
        TerminalSession session = sessionManager.getSession(connection.getItemId());
        // Raw pixel size and scaled density of the display; the density turns the point-style font
        // size into pixels.
        int d_width = getResources().getDisplayMetrics().widthPixels;
        int d_height = getResources().getDisplayMetrics().heightPixels;
        float d_den = getResources().getDisplayMetrics().scaledDensity;
        TerminalSettings ts = new TerminalSettings();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String font_size_str = sp.getString("fontSize", "12");
        if (connection.getFontSize() == null) {
            // With no per-connection size, the "fontSize" preference (default "12") is used.
            // Example: scaledDensity 2.0 and "12" give 24 px.
            ts.setFontSize((int) (d_den * Integer.valueOf(font_size_str)));
        } else {
            ts.setFontSize((int) (d_den * connection.getFontSize()));
        }
        // Each character cell starts as a font-size square; a nonzero font height or char width
        // reported by the settings replaces that dimension.
        float charHeight = ts.getFontSize(), charWidth = ts.getFontSize();
        if (ts.getFontHeight() != 0) {
            charHeight = ts.getFontHeight();
        }
        if (ts.getCharWidth() != 0) {
            charWidth = ts.getCharWidth();
        }

        int orientation = getResources().getConfiguration().orientation;
        // use screen one side depending of layout and orientation

        int width = Math.min(d_width, d_height);
        // Portrait assumption: the short screen side is the width.
        int height = Math.max(d_width, d_height);
        //in land orientation small side of screen is height
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = Math.max(d_width, d_height);
            height = Math.min(d_width, d_height);
        }
        // Columns and rows come from the screen size divided by the cell size. Example: 1080x1920
        // portrait with 24 px cells gives round(1080/24)=45 columns and 80 rows; landscape swaps
        // these to 80 columns and 45 rows.
        int termWidth = Math.round(width / charWidth);
        int termHeight = Math.round(height / charHeight);
        // Argument order is rows, then columns, then pixel width and pixel height.
        session.resize(termHeight, termWidth, width, height);
        // Run mode appends a newline so the shell executes the line; paste mode leaves it on the
        // prompt.
        if (snippet.isEnabled()) session.write(snippet.getExpression() + "\n");
        else session.write(snippet.getExpression());
    }


    private void runOrPasteOnSelected(MenuItem item) {
        snippet.setEnabled(item.getItemId() == R.id.run);
        long[] ids = getCheckedIds();
        // The failure text survives only if no checked position resolves to a connection. Any
        // resolved one overwrites it with the run or paste success text.
        String report = "Snippet was not executed";
        for (long id : ids) {
            //noinspection SuspiciousMethodCalls
            UsedHost connection = ((UsedHost) getAdapter().getItem((int) id));
            if (connection != null) {
                sendSnippetToTerminal(connection);
                report = snippet.isEnabled() ? "Snippet executed successfully" : "Snippet pasted successfully";
            }
        }
        showResultMessage(report);
    }


    private void showResultMessage(CharSequence message) {
        // The back press comes before the Snackbar, which is then attached to the activity's
        // content_frame view. A duration of 0 is Snackbar's long length.
        getActivity().onBackPressed();
        if (!TextUtils.isEmpty(message)) {
            Snackbar.make(getActivity().findViewById(R.id.content_frame), message, 0).show();
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Exactly one checked session takes the single path that also opens its terminal; zero or
        // several take the batch path with a result message.
        if(getCheckedIds().length == 1) {
            runOrPasteOnItem(item, (int) getCheckedIds()[0]);
        } else {
            runOrPasteOnSelected(item);
        }
        // Selection is cleared only after the handlers have read the checked ids.
        clearSelection();
        mode.finish();
        return true;
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.active_connections_contextual_menu;
    }

    @Override
    public int getTitleRes() {
        return R.string.active_connections_fragment;
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The close-all item from the parent menu is hidden in this screen.
        menu.findItem(R.id.close_all_connections).setVisible(false);
    }
}
