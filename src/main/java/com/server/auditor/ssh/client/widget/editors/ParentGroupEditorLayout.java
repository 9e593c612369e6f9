/*
 * Shows and changes the parent group of a host being edited. A click anywhere on the row opens
 * GroupPickerFragment. A selection goes through setParentGroup, which renders the group's ancestor
 * chain as a breadcrumb, stores the group in the shared ConfigEditModel, and tells the SSH and
 * Telnet editors and the applied listener. The group list used for the breadcrumb is loaded once
 * at construction. setHostEditModel and setDependencies must be called before setParentGroup or
 * any click.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.base.ConfigEditModel;
import com.server.auditor.ssh.client.fragments.connection.SshConnectionEditor;
import com.server.auditor.ssh.client.fragments.connection.TelnetConnectionEditor;
import com.server.auditor.ssh.client.fragments.editors.pickers.GroupPickerFragment;

import java.util.ArrayList;
import java.util.List;

public class ParentGroupEditorLayout extends LinearLayout {

    private Context context;
    private TextView groupTextView;
    private FragmentManager fragmentManager;
    private ImageButton groupChooserButton;
    private LinearLayout rootLayout;
    private ConfigEditModel hostEditModel;
    private List<GroupDBModel> groups;
    private SshConnectionEditor groupsListener;
    private TelnetConnectionEditor groupsFilter;
    private OnGroupAppliedListener groupAppliedListener;
    /**
     * When set, group creation is turned off in the picker, and the id is passed to it.
     */
    private Long currentGroupId = null;

    public ParentGroupEditorLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ParentGroupEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    public void setHostEditModel(ConfigEditModel hostEditModel) {
        this.hostEditModel = hostEditModel;
    }

    private void init() {
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout
                .parent_group_item_layout, this);
        groupChooserButton = (ImageButton) rootLayout.findViewById(R.id.group_chooser_image_button);
        groupTextView = (TextView) rootLayout.findViewById(R.id.group_text_view);
        ClickListener clickListener = new ClickListener();
        groupChooserButton.setOnClickListener(clickListener);
        rootLayout.setOnClickListener(clickListener);
        groupTextView.setOnClickListener(clickListener);
        // A one-time snapshot of non-deleted groups; groups added later are missing from
        // breadcrumbs.
        groups = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
    }

    public void setDependencies(FragmentManager fragmentManager, @Nullable SshConnectionEditor groupsListener,
                                @Nullable TelnetConnectionEditor groupsFilter) {
        this.fragmentManager = fragmentManager;
        this.groupsListener = groupsListener;
        this.groupsFilter = groupsFilter;
    }

    public void setOnGroupAppliedListener(OnGroupAppliedListener listener) {
        this.groupAppliedListener = listener;
    }

    public void setCurrentGroupId(Long currentGroupId) {
        this.currentGroupId = currentGroupId;
    }

    /**
     * Null clears the text. Otherwise the chain is joined root-first with a separator, like "Prod
     * ❯ Web ❯ Node". Saved groups (database id above 0) are drawn black, unsaved ones in the hint
     * color.
     */
    public void setParentGroup(final GroupDBModel group) {
        if (groupTextView != null) {
            groupTextView.setTag(group);
            if (group == null) {
                groupTextView.setText("");
            } else {
                List<GroupDBModel> path = new ArrayList<>();
                collectParentChain(group, path);
                StringBuffer buffer = new StringBuffer();
                for (GroupDBModel item : path) {
                    if (buffer.length() != 0) buffer.append(" \u276f ");
                    buffer.append(item.getTitle());
                }
                groupTextView.setText(buffer);
                if (group.getIdInDatabase() > 0) {
                    groupTextView.setTextColor(Color.BLACK);
                } else {
                    groupTextView.setTextColor(getResources().getColor(R.color.label_like_hint_text_color));
                }
            }
        }
        // Written even for null, so clearing the group clears the model too.
        hostEditModel.group = group;
        // Both editors are reloaded only when both were supplied to setDependencies.
        if (context != null && groupsListener != null && groupsFilter != null) {
            groupsListener.loadFromModel(group);
            groupsFilter.loadFromModel(group);
        }
        if (groupAppliedListener != null) {
            groupAppliedListener.onGroupApplied(group);
        }
    }

    /**
     * Prepends each group and then recurses into the parent matched by database id, so the root
     * ends up first. For example, Node → Web → Prod builds [Node], then [Web, Node], then [Prod,
     * Web, Node].
     */
    private void collectParentChain(final GroupDBModel group, List<GroupDBModel> path) {
        if (groups == null || group == null) return;
        path.add(0, group);
        for (GroupDBModel parent : groups) {
            if (group.getParentGroupId() != null &&
                    parent.getIdInDatabase() == group.getParentGroupId()) {
                collectParentChain(parent, path);
            }
        }
    }

    private void showGroupPicker() {
        final GroupPickerFragment picker = new GroupPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("can_create_group", currentGroupId == null);
        picker.setArguments(bundle);
        picker.configure(new GroupPickerFragment.GroupCallback() {
            @Override
            public void onGroupSelected(GroupDBModel group) {
                setParentGroup(group);
                picker.dismiss(fragmentManager);
            }
        }, currentGroupId);

        // An id of 0 is treated as nothing selected, so the picker highlights no group.
        Long selectedGroupId = hostEditModel.group == null || hostEditModel.group.getIdInDatabase() == 0
                ? null
                : hostEditModel.group.getIdInDatabase();
        picker.showFor(fragmentManager, selectedGroupId);
    }

    public interface OnGroupAppliedListener {
        void onGroupApplied(final GroupDBModel group);
    }

    /**
     * One instance serves the button, the text view and the whole row, so any of them opens the
     * picker.
     */
    private class ClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            showGroupPicker();
        }
    }

}
