/*
 * Shows the open terminal sessions from SessionManager as a list or grid and keeps their previews
 * current. While the fragment is started and in grid mode, a Handler reposts a runnable every 5000
 * ms that redraws the adapter. onStart and onConfigurationChanged size each open session to a
 * third of the screen. onStop switches each session's display to small-preview rendering. The
 * contextual action mode enables per-item actions only when exactly one item is checked. Deletion
 * turns the checked items into one flat id array and passes it to selectionListener.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.valmenex.terminal.screen.BitmapRenderer;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.TerminalSettings;
import com.github.clans.fab.FloatingActionButton;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.ListGridFragment;
import com.server.auditor.ssh.client.interfaces.ConnectionsViewSettings;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class ConnectionsFragment extends ListGridFragment {

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself on every run, even when there is no adapter or the fragment is hidden.
     * Those checks skip only the redraw, so the loop runs until stopRefreshing removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && isVisible()) {
                getAdapter().notifyDataSetChanged();
            }

            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        super.onPrepareActionMode(mode, menu);
        final long[] ids = getCheckedIds();

        if (ids.length == 1) {
            // The checked id is cast to int and used as an adapter position.
            UsedHost host = (UsedHost) getAdapter().getItem((int) ids[0]);
            if (host != null) {
                menu.setGroupVisible(R.id.menu_group_individual, true);
                // Close is hidden first and shown only if the host's item id matches an open
                // session id. For example, with sessions [3, 7] and item id 7 it becomes visible.
                menu.findItem(R.id.close_connection).setVisible(false);
                // Offered only for entries that are not yet linked to a saved host.
                menu.findItem(R.id.add_to_host).setVisible(!host.hasHostId());
                List<Integer> openedConnectionsIds = SessionManager.getInstance().getSessionIds();
                for (Integer id : openedConnectionsIds) {
                    if (id == host.getItemId()) {
                        menu.findItem(R.id.close_connection).setVisible(true);
                    }
                }
            }
        } else {
            // With zero or several items checked, the whole per-item group is hidden.
            menu.setGroupVisible(R.id.menu_group_individual, false);
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The superclass gets the first chance at shared actions. Only when it declines does this
        // act on the first checked item.
        boolean result = super.onActionItemClicked(mode, item);
        if (!result) {
            long[] ids = getCheckedIds();
            long targetId = ids[0];
            UsedHost host = (UsedHost) getAdapter().getItem((int) targetId);
            if (host != null) {
                switch (item.getItemId()) {
                    case R.id.close_connection:
                        SessionManager.getInstance().closeSession(host.getItemId(), true);
                        break;
                    case R.id.add_to_host:
                        selectionListener.editConnection(host);
                        break;
                    case R.id.connect:
                        selectionListener.onConnect(host);
                        break;
                    case R.id.replicate:
                        selectionListener.onReplicate(host);
                        break;
                    default:
                        // An unrecognised item returns false and leaves both the selection and the
                        // action mode in place.
                        return false;
                }
            }
            // Reached for every handled action, and also when the host lookup gives null, so the
            // mode still closes.
            clearSelection();

            mode.finish();
            result = true;
        }

        return result;
    }

    @Override
    public void deleteSelectedItems() {
        // The ids are read before clearSelection, because clearing would empty the checked set.
        long[] ids = getCheckedIds();
        clearSelection();
        List<Long> dateIds = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                UsedHost host = (UsedHost) getAdapter().getItem((int) id);
                if (host != null) {
                    // Each host contributes all its date ids followed by its own item id. A host
                    // with date ids [10, 11] and item id 5 yields [10, 11, 5].
                    dateIds.addAll(host.getDateIds());
                    dateIds.add(host.getItemId());
                }
            }
        }
        // The boxed list is copied element by element into the primitive array that onDelete
        // takes.
        long[] longDateIds = new long[dateIds.size()];
        for (int i = 0; i < dateIds.size(); i++) {
            longDateIds[i] = dateIds.get(i);
        }
        selectionListener.onDelete(longDateIds);
    }

    @Override
    public int getSelectionMenuId() {
        return R.menu.connections_contextual_menu;
    }

    @Override
    public void onStart() {
        // Sends the open-session count as the event value, then resizes the sessions and starts
        // the refresh loop before super.onStart.
        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));
        AnalyticsTracker.getInstance().sendEvent("Terminals",
                "Terminals Screen Opened",
                "Active Connections",
                SessionManager.getInstance().getSessionIds().size());
        updateTerminalSizes();
        startRefreshing();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops the loop first. Then every session whose display yields a small preview is
        // switched to that render target for thumbnails.
        stopRefreshing();
        List<Integer> ids = SessionManager.getInstance().getSessionIds();
        for (Integer id : ids) {
            TerminalSession sessionInList = SessionManager.getInstance().getSession((long) id);
            if (sessionInList != null && sessionInList.getDisplay().renderSmallPreview(false) != null) {
                sessionInList.getDisplay().setRenderMode(BitmapRenderer.RenderTarget.SMALL_PREVIEW);
            }
        }
        super.onStop();
    }

    private void startRefreshing() {
        // Removing any queued copy first keeps a single chain running. Without it, two start calls
        // would refresh twice as often.
        stopRefreshing();
        handler.post(refreshRunnable);
    }

    private void stopRefreshing() {
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        stopRefreshing();
        // Resizes with the new display metrics, then restarts the loop around the work.
        updateTerminalSizes();
        startRefreshing();
        super.onConfigurationChanged(newConfig);
    }

    private void updateTerminalSizes() {
        // Skipped when the fragment is not attached to an activity, where getResources and the
        // preference lookup need one.
        if (getActivity() != null) {
            float density = getResources().getDisplayMetrics().density;
            List<Integer> ids = SessionManager.getInstance().getSessionIds();
            for (Integer id : ids) {
                final TerminalSession sessionInList;
                sessionInList = SessionManager.getInstance().getSession((long) id);
                if (sessionInList != null) {
                    setupTerminalSize(sessionInList, density);
                }
            }
            // One redraw after all sessions are resized, instead of one per session.
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Font size is the session's own size, or, when that is -1, the "fontSize" preference (default
     * "12"). It is scaled by density and then divided by 3 and rounded. For example, size 12 at
     * density 2 gives 24, then 8.
     */
    private void setupTerminalSize(TerminalSession sessionInList, float density) {
        TerminalSettings terminalSettings = new TerminalSettings();
        //Font size of the terminal from sessiondata or default from settings
        if (sessionInList.getFontSize() == -1) {
            terminalSettings.setFontSize((int) (Integer.valueOf(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("fontSize", "12"))
                    * density));
        } else {
            terminalSettings.setFontSize((int) (sessionInList.getFontSize() * density));
        }

        //percentage
        terminalSettings.setFontSize(Math.round(terminalSettings.getFontSize() / 3f));

        // Cell height and width start equal to the font size. They are replaced only when
        // TerminalSettings reports a nonzero metric.
        float fontHeight = terminalSettings.getFontSize();
        float charWidth = terminalSettings.getFontSize();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (terminalSettings.getFontHeight() != 0) {
            fontHeight = terminalSettings.getFontHeight();
        }
        if (terminalSettings.getCharWidth() != 0) {
            charWidth = terminalSettings.getCharWidth();
        }

        // Columns come from the longer screen side and rows from the shorter, each divided by 3.
        // On a 1920×1080 screen with 8 px cells: columns = round(640/8) = 80, rows = round(360/8)
        // = 45, pixel size 640×360.
        int columns = Math.round(Math.max(screenWidth, screenHeight) / 3f / charWidth);
        int rows = Math.round(Math.min(screenWidth, screenHeight) / 3f / fontHeight);
        sessionInList.resize(rows, columns,
                (int) Math.round(Math.max(screenWidth, screenHeight) / 3f),
                (int) Math.round(Math.min(screenWidth, screenHeight) / 3f));
        // The full-size render uses the whole screen in landscape orientation, whatever the
        // device's current orientation.
        sessionInList.getDisplay().renderFullSize(Math.max(screenWidth, screenHeight), Math.min(screenWidth, screenHeight), false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.close_all_connections);
        if (item != null) {
            // "Close all" is enabled only while at least one session is open.
            boolean isConnected = SessionManager.getInstance().getSessionIds().size() > 0;
            item.setEnabled(isConnected);
        }
    }

    @Override
    public void applyViewMode(ConnectionsViewSettings.ViewMode viewMode) {
        super.applyViewMode(viewMode);

        // Only grid mode keeps the refresh loop running. Any other mode stops it.
        switch (viewMode) {
            case GRID_MODE:
                startRefreshing();
                break;

            default:
                stopRefreshing();
                break;
        }
    }

    @Override
    protected void initFabs() {
        super.initFabs();
        revealFab();
        FloatingActionButton fab = getFab();
        if (fab != null) {
            fab.setImageResource(R.drawable.ic_quickconnect_light);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The quick-connect button just reports the end of selection to
                    // actionListener.
                    actionListener.onSelectionFinished();
                }
            });
        }
    }

    /**
     * Item clicks and edit requests do nothing in this fragment.
     */
    @Override
    public void handleItemClick(int position) {

    }

    @Override
    public void editSelectedItem() {

    }

    @Override
    public int getTitleRes() {
        return R.string.connections_fragment;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_terminals;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.terminals_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case R.id.close_all_connections:
                closeAllConnections();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void closeAllConnections() {
        SessionManager.getInstance().closeAllSessions();
    }
}
