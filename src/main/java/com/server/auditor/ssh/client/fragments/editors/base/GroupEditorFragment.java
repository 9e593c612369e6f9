/*
 * onCreate reads the arguments into groupEditModel and, for an edit, keeps the stored group.
 * onCreateView builds the title field, the SSH and Telnet editors and their switches, links them
 * to the parent-group picker, and fills them from either the stored group or the values saved by
 * the last onDestroyView. onDestroyView snapshots the typed title, settings and switch states so a
 * recreated view shows them again. onSave validates the form, builds a new GroupDBModel from it,
 * saves it through GroupManager and pops the back stack.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.connection.SshConnectionEditor;
import com.server.auditor.ssh.client.fragments.connection.TelnetConnectionEditor;
import com.server.auditor.ssh.client.hostops.GroupManager;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

/**
 * Editor of a group: title, parent group and the SSH and Telnet settings its hosts inherit.
 * Arguments: "edit_group_model_id" (the group to edit) or "group_id" (the parent of a new group).
 */
public abstract class GroupEditorFragment extends BaseEditorFragment {

    /**
     * Holds the id, title and parent group; the parent picker writes its choice into it.
     */
    private final ConfigEditModel groupEditModel = new ConfigEditModel();
    /**
     * Null when creating a new group.
     */
    private GroupDBModel editedGroup;
    private MaterialEditText titleEditText;
    private SshConnectionEditor sshEditor;
    private TelnetConnectionEditor telnetEditor;
    private CompoundButton sshSwitch;
    private CompoundButton telnetSwitch;
    // Settings typed in the editors, kept while the view is recreated.
    private GroupDBModel unsavedSettings;
    private boolean unsavedSshChecked;
    private boolean unsavedTelnetChecked;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // An edit id takes priority when both keys are present.
        if (args != null && args.containsKey("edit_group_model_id")) {
            editedGroup = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(args.getLong("edit_group_model_id"));
            // The id is copied so onSave updates this row instead of inserting a new one.
            groupEditModel.idInDatabase = editedGroup.getIdInDatabase();
            groupEditModel.title = editedGroup.getTitle();
            if (editedGroup.getParentGroupId() != null) {
                groupEditModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(editedGroup.getParentGroupId());
            }
        } else if (args != null && args.containsKey("group_id")) {
            // A new group starts under the given parent.
            groupEditModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(args.getLong("group_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.group_editor_fragment, container, false);

        titleEditText = (MaterialEditText) view.findViewById(R.id.title_edit_text);
        titleEditText.setText(groupEditModel.title);
        // Both editors get the parent group at construction, before the picker can change it.
        sshEditor = new SshConnectionEditor(getActivity(), getFragmentManager(), groupEditModel.group, view);
        telnetEditor = new TelnetConnectionEditor(getActivity(), getFragmentManager(), groupEditModel.group, view);
        // Switches are bound before setChecked below, so the checked states trigger the listener
        // and reveal their sections.
        sshSwitch = bindSwitch(view, R.id.ssh_switch, R.id.expandable_ssh, sshEditor);
        telnetSwitch = bindSwitch(view, R.id.telnet_switch, R.id.expandable_telnet, telnetEditor);

        ParentGroupEditorLayout parentGroupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setDependencies(getFragmentManager(), sshEditor, telnetEditor);
        parentGroupEditor.setHostEditModel(groupEditModel);
        // A group cannot be moved under itself.
        parentGroupEditor.setCurrentGroupId(editedGroup == null ? null : editedGroup.getIdInDatabase());

        // Values kept from a previous view win over the stored group, so typed edits survive
        // recreation. On the first view it falls back to the stored group, or to null for a new
        // group.
        GroupDBModel settings = unsavedSettings != null ? unsavedSettings : editedGroup;
        sshEditor.setProperties(settings == null ? null : settings.getSshConfig());
        sshEditor.applyConfig();
        telnetEditor.setProperties(settings == null ? null : settings.getTelnetConfig());
        telnetEditor.applyConfig();
        // Needs the editors' properties set above: the parent group's values become their hints.
        parentGroupEditor.setParentGroup(groupEditModel.group);
        // With no snapshot, a switch is on only when the edited group has its own config of that
        // type, so a new group starts with both switches off.
        sshSwitch.setChecked(unsavedSettings != null ? unsavedSshChecked : editedGroup != null && editedGroup.getSshConfig() != null);
        telnetSwitch.setChecked(unsavedSettings != null ? unsavedTelnetChecked : editedGroup != null && editedGroup.getTelnetConfig() != null);

        return createContentView(view);
    }

    @Override
    public void onDestroyView() {
        try {
            // The title is kept untrimmed here; onSave trims it.
            GroupDBModel settings = new GroupDBModel(titleEditText.getText().toString());
            settings.setSshConfig(sshEditor.getProperties());
            settings.setTelnetConfig(telnetEditor.getProperties());
            unsavedSettings = settings;
        } catch (NumberFormatException e) {
            // A port too long for an int cannot be read; the stored values are shown again.
            unsavedSettings = null;
        }
        // Switch states are saved even when reading the settings failed.
        unsavedSshChecked = sshSwitch.isChecked();
        unsavedTelnetChecked = telnetSwitch.isChecked();
        super.onDestroyView();
    }

    /**
     * The title is required; each switched-on section checks its own fields.
     */
    private boolean validateFields() {
        // All checks run even after an earlier one fails, because validate is called before the &&
        // with valid. For example, an empty title and a bad SSH field are both marked at once.
        boolean valid = new MaterialEditTextValidator(titleEditText).validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value);
            }
        });
        // Sections that are switched off are not validated.
        if (sshSwitch.isChecked()) {
            valid = sshEditor.validate() && valid;
        }
        if (telnetSwitch.isChecked()) {
            valid = telnetEditor.validate() && valid;
        }
        return valid;
    }

    @Override
    public void onSave() {
        if (validateFields()) {
            // A fresh model is built instead of changing editedGroup.
            GroupDBModel group = new GroupDBModel(titleEditText.getText().toString().trim());
            // Leaving the id unset when it is -1 makes the save insert a new group.
            if (groupEditModel.idInDatabase != -1L) {
                group.setIdInDatabase(groupEditModel.idInDatabase);
            }
            // A null parent makes it a top-level group.
            group.setParentGroupId(groupEditModel.group == null ? null : groupEditModel.group.getIdInDatabase());
            group.setSshConfig(sshEditor.getProperties());
            group.setTelnetConfig(telnetEditor.getProperties());
            // Saves through GroupManager using the app-wide sync helper from AdapterRegistry.
            new GroupManager(getActivity(), null, AdapterRegistry.getInstance().getSyncServiceHelper()).save(group);
            // Reached only after validation passes; invalid input keeps the editor open with its
            // errors shown.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public int getOptionsMenuId() {
        // 0 tells the base class to add no menu beyond save.
        return 0;
    }
}
