/*
 * Fragment for creating a group, which takes its title from R.string.create_new_group and inherits
 * all editing behavior from GroupEditorFragment. newInstance attaches a "group_id" argument only
 * when an id is given.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.GroupEditorFragment;

public class CreateGroupFragment extends GroupEditorFragment {

    public static CreateGroupFragment newInstance(@Nullable Long groupId) {
        CreateGroupFragment fragment = new CreateGroupFragment();
        // With a null id no Bundle is set at all, so the fragment's arguments stay null.
        if (groupId != null) {
            Bundle args = new Bundle();
            args.putLong("group_id", groupId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.create_new_group;
    }

}
