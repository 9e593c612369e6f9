/*
 * Editor screen for changing an existing host: it hands the connection to the shared host editor
 * through withConnectionArguments, sets the edit title, and records an analytics event once a save
 * completes.
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.events.HostEvents;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;
import com.server.auditor.ssh.client.models.connections.Connection;

public class EditHostFragment extends HostEditorFragment {
    public EditHostFragment() {
        super();
    }

    public static Fragment newInstance(Connection connection) {
        return withConnectionArguments(new EditHostFragment(), connection);
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_host_menu_item;
    }

    @Override
    protected void onHostSaved(long newHostId) {
        // The saved id is ignored here; only the activity goes to the first-host-edited event.
        HostEvents.trackFirstHostEdited(getActivity());
    }
}
