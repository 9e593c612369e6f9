/*
 * Shows the host and group list as a picker rather than an editor. Search mode is switched on when
 * the view is made, the floating menu is hidden, and long clicks, action-mode menus and refresh do
 * nothing. Tapping a group opens it in place, and tapping a host hands it to the listener set
 * through setActionListener. That listener must be set before any tap or selectHost call.
 */
package com.server.auditor.ssh.client.fragments.hostpicker;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.groups.BaseListFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.models.Host;

public class HostListFragment extends BaseListFragment implements TitleIconProvider {

    private HostSelectListener selectListener;

    @Override
    public void initFabs() {
        super.initFabs();
        // The base class sets up the floating menu; here it is hidden so the picker shows only the
        // list.
        if (getFabMenu() != null) {
            getFabMenu().hideMenu(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setSearchMode(true);
        return view;
    }

    @Override
    public int getTitleRes() {
        return R.string.choose_host;
    }

    @Override
    public int getIconRes() {
        // Zero is not a valid resource id, so no icon is supplied.
        return 0;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter.getItem(position) instanceof GroupDBModel) {
            GroupDBModel groupDBModel = (GroupDBModel) adapter.getItem(position);
            navigateToGroup(groupDBModel != null ? groupDBModel.getIdInDatabase() : null);
        } else {
            // The group position is reset to null before the chosen host is passed on; HostPicker
            // uses null to open the list at the top level.
            currentGroupId = null;
            selectListener.onHostSelected((Host) (adapter.getItem(position)));
        }
    }

    public void setActionListener(HostSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Lets the owner report a host as chosen without a tap, through the same listener as
     * onItemClick.
     */
    public void selectHost(Host host) {
        selectListener.onHostSelected(host);
    }

    public interface HostSelectListener {
        void onHostSelected(Host host);
    }
}
