/*
 * Side-panel variant of the two-pane SFTP screen that listens on the shared event bus only between
 * onStart and onStop. It answers the panel's queries about pager scrolling and resets both panes'
 * selections on refresh, and it hides the close-all menu item.
 */
package com.server.auditor.ssh.client.sftp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.util.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;

public class SftpPanelFragment extends SftpFragment implements PanelView {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike the parent, this shows the tab strip on tablets too.
        EventBusHolder.getEventBus().register(this);
        getActivity().findViewById(R.id.tabLayout).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override
    public boolean dispatchAction(int movementDirection) {
        // Answers false when there is no pager.
        return pager != null ? pager.canScrollHorizontally(movementDirection) : false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.close_all_sftp).setVisible(false);
    }

    @Override
    public void refreshPanel() {
        firstFragment.resetSelection();
        secondFragment.resetSelection();
    }

    @Subscribe
    public void onPermissionResult(SftpSelection selection) {
        onRequestPermissionsResult(selection.getPosition(), selection.getNames(), selection.getIndices());
    }
}
