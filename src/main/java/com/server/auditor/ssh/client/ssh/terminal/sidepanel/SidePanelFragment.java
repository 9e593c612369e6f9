/*
 * Hosts one side-panel view at a time in its content frame; the views are built by a CommandPanel
 * manager set through setSidePanelManager. onCreateView lets the manager attach drawer handling to
 * the container. showPanel swaps in a new child fragment only when the requested type differs from
 * the current one, then reapplies the manager's layout and sets the action bar title. initPanel
 * hides the soft keyboard and shows the manager's default type if no panel is shown yet. Action
 * and refresh requests are passed to the current panel.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.PanelCallbacks;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.CommandPanel;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;

public class SidePanelFragment extends Fragment
        implements PanelCallbacks {

    /**
     * Set together with currentPanelType in showPanel; both stay null until the first panel is
     * shown.
     */
    private PanelView currentPanel = null;

    private CommandPanel sidePanelManager = null;
    private CommandPanel.PanelType currentPanelType = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.terminal_side_panel_layout, container, false);
        //fault tolerance
        if (sidePanelManager != null)
            sidePanelManager.attachTo(container, viewRoot);
        //reset action bar title
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            // On tablets the up button is turned off, because the manager's toolbar setup during
            // attachTo turns it on.
            if(getResources().getBoolean(com.server.auditor.ssh.client.R.bool.isTablet)){
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        //invalidate options menu
        getActivity().invalidateOptionsMenu();
        return viewRoot;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setSidePanelManager(@NonNull CommandPanel sidePanelManager) {
        this.sidePanelManager = sidePanelManager;
    }

    public void initPanel() {
        final InputMethodManager inputManager = (InputMethodManager)
                getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getView();
        // The keyboard is hidden only when this fragment's view exists.
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // When no panel is shown, the manager must already be set, because the default type comes
        // from it.
        if (currentPanel == null)
            showPanel(sidePanelManager.getType());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab layout is visible while this fragment is started and hidden again on stop, the
        // reverse of what QuickCommandsFragment does.
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.GONE);
        super.onStop();
    }

    public void showPanel(@Nullable CommandPanel.PanelType type) {
        if (sidePanelManager == null) {
            AppLogger.error("SidePanelFragment", "mSidePanelManager == null");
            return;
        }

        // A null type falls back to the manager's default, which SidePanelManagerImpl fixes at
        // Snippets.
        if (type == null) {
            type = sidePanelManager.getType();
        }

        // Asking for the same type again does nothing: for example, showPanel(null) while Snippets
        // is shown keeps the existing panel.
        if (type != currentPanelType) {
            currentPanel = sidePanelManager.createPanel(type);
            currentPanelType = type;
            // This cast requires the panel to be a Fragment; commit schedules the replacement
            // rather than running it at once.
            getChildFragmentManager().
                    beginTransaction().
                    replace(R.id.content_frame, (Fragment) currentPanel).
                    commit();

            // Reapplies the manager's tablet width to the side panel after the swap.
            sidePanelManager.release();
            getActivity().invalidateOptionsMenu();
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null){
                actionBar.setTitle(getString(currentPanel.getTitleRes()));
                if(getActivity().getResources().getBoolean(R.bool.isTablet)){
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean dispatchAction(int action) {
        // Returns false when no panel has been shown yet.
        return currentPanel != null && currentPanel.dispatchAction(action);
    }

    @Override
    public void refreshPanel() {
        if (currentPanel != null)
            currentPanel.refreshPanel();
    }
}
