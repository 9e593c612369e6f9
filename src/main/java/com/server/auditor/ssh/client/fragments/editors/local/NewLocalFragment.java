/*
 * Local-shell editor for a brand-new entry, optionally placed in a group, with the create-local
 * title and the base save path that adds a new host.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.local.base.BaseLocalEditorFragment;

public class NewLocalFragment extends BaseLocalEditorFragment {
    public NewLocalFragment() {
        super();
    }

    public static NewLocalFragment newInstance(Long groupId) {
        NewLocalFragment fragment = new NewLocalFragment();
        // Without a group the fragment has no arguments, so the base onCreate skips the group
        // lookup and leaves the group empty.
        if (groupId != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", groupId);
            fragment.setArguments(args);
        }
        return fragment;

    }

    @Override
    public int getTitleRes() {
        return R.string.create_new_local;
    }
}
