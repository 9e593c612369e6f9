/*
 * Fragment for editing an existing group. newInstance always stores the id under
 * "edit_group_model_id", and the title comes from R.string.edit_group_fragment.
 */
package com.server.auditor.ssh.client.fragments.group;

import android.os.Bundle;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.editors.base.GroupEditorFragment;

public class EditGroupFragment extends GroupEditorFragment {

    public static EditGroupFragment newInstance(Long groupId) {
        EditGroupFragment fragment = new EditGroupFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive long, so a null groupId throws NullPointerException when it is
        // unboxed.
        args.putLong("edit_group_model_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.edit_group_fragment;
    }

}
