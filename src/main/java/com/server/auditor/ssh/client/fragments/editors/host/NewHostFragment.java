/*
 * Editor screen for creating a host, optionally inside a group, that shows the new-host title and
 * reports the created host's id to analytics after saving.
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.analytics.events.HostEvents;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;

public class NewHostFragment extends HostEditorFragment {
    public NewHostFragment() {
        super();
    }

    public static NewHostFragment newInstance(Long groupId) {
        NewHostFragment fragment = new NewHostFragment();

        // With a null group id no arguments bundle is attached at all, so the fragment carries no
        // "group_id" entry.
        if (groupId != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", groupId);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.new_host_menu_item;
    }

    @Override
    protected void onHostSaved(long newHostId) {
        // The freshly assigned database id is passed straight to the first-host-created event.
        HostEvents.trackFirstHostCreated(newHostId);
    }
}
