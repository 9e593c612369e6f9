/*
 * Builds the host edit form from its arguments, fills it, validates it and saves the host.
 * onCreate reads the arguments once into hostEditModel and the two property sets. onCreateView can
 * run again for the same fragment; each time it builds new editors and switches and pushes those
 * values into them. onSave validates, writes the host through the HostManager, links the tags,
 * passes the id to the subclass through onHostSaved and then pops the back stack. hostEditModel is
 * given to the parent group and tags widgets, and getGroup reads the group back from it at save
 * time.
 */
package com.server.auditor.ssh.client.fragments.editors.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.fragments.connection.SshConnectionEditor;
import com.server.auditor.ssh.client.fragments.connection.TelnetConnectionEditor;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.hostops.TagManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

/**
 * Editor of a remote host: alias, address, parent group, tags and an SSH and a Telnet section,
 * each saved only while its switch is on. Arguments: "connection_bundle" (the host to edit or copy)
 * or "group_id" (the group a new host goes into).
 */
public abstract class HostEditorFragment extends BaseEditorFragment {

    /**
     * Editor state that outlives a view: the database id (-1 when new), the title, the address
     * (held in notes), the tags and the group. The same instance is handed to the parent group and
     * tags widgets.
     */
    protected ConfigEditModel hostEditModel = new ConfigEditModel();
    /**
     * Replaced on every onCreateView, but the previous instance is read first, so a rebuilt view
     * keeps the SSH and Telnet values already entered.
     */
    protected SshConnectionEditor sshEditor;
    protected TelnetConnectionEditor telnetEditor;
    protected TagsEditorLayout tagsLayout;
    protected ParentGroupEditorLayout parentGroupEditor;

    /**
     * Values fed to the editors when a view is built. Null means that section starts switched off,
     * except SSH for a new host.
     */
    private SshProperties sshProperties;
    private TelnetProperties telnetProperties;
    private MaterialEditText aliasEditText;
    private MaterialEditText hostEditText;
    private CompoundButton sshSwitch;
    private CompoundButton telnetSwitch;

    /**
     * Puts the connection under "connection_bundle", the key onCreate reads. The fragment gets a
     * new arguments bundle holding only that key.
     */
    protected static Fragment withConnectionArguments(Fragment fragment, Connection connection) {
        Bundle args = new Bundle();
        args.putParcelable("connection_bundle", connection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey("connection_bundle")) {
            Connection connection = args.getParcelable("connection_bundle");
            // An item id of 0 or below means the connection has no stored row, so -1 is kept and
            // onSave adds a new host instead of updating one.
            hostEditModel.idInDatabase = connection.getItemId() > 0 ? connection.getItemId() : -1L;
            hostEditModel.title = connection.getTitle();
            hostEditModel.notes = connection.getAddress();
            hostEditModel.tags = TagsEditorLayout.getTagsForConnection(connection);
            // The group comes from the stored host row, not from the connection. When no row is
            // returned, or the row has no group id, the host stays without a group.
            HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getItemId());
            if (hostDBModel != null && hostDBModel.getGroupId() != null) {
                hostEditModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(hostDBModel.getGroupId());
            }
            // Either may be null; onCreateView reads null as that section being switched off.
            sshProperties = connection.getSshProperties();
            telnetProperties = connection.getTelnetProperties();
        } else if (args != null && args.containsKey("group_id")) {
            // A new host opened from a group starts in that group. With neither key, the form
            // starts empty and without a group.
            hostEditModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(args.getLong("group_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.host_editor_fragment, container, false);
        // A view made again (back from a picker) starts from what the last view's editors held.
        if (sshEditor != null) {
            sshProperties = sshEditor.getProperties();
            telnetProperties = telnetEditor.getProperties();
        }

        aliasEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        hostEditText = (MaterialEditText) view.findViewById(R.id.host_edit_text);
        sshEditor = new SshConnectionEditor(getActivity(), getFragmentManager(), hostEditModel.group, view);
        telnetEditor = new TelnetConnectionEditor(getActivity(), getFragmentManager(), hostEditModel.group, view);
        sshSwitch = bindSwitch(view, R.id.ssh_switch, R.id.expandable_ssh, sshEditor);
        telnetSwitch = bindSwitch(view, R.id.telnet_switch, R.id.expandable_telnet, telnetEditor);
        parentGroupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setDependencies(getFragmentManager(), sshEditor, telnetEditor);
        parentGroupEditor.setHostEditModel(hostEditModel);
        tagsLayout = (TagsEditorLayout) view.findViewById(R.id.tags_editor_layout);
        tagsLayout.setFragmentManager(getFragmentManager());
        tagsLayout.setHostEditModel(hostEditModel);

        aliasEditText.setText(hostEditModel.title);
        hostEditText.setText(hostEditModel.notes);
        // A new host starts with SSH on.
        boolean isNew = sshProperties == null && telnetProperties == null;
        sshEditor.setProperties(sshProperties);
        sshEditor.applyConfig();
        telnetEditor.setProperties(telnetProperties);
        telnetEditor.applyConfig();
        // Example: a Telnet-only host has null sshProperties and non-null telnetProperties, so SSH
        // starts off and Telnet on. A new host starts with SSH on and Telnet off.
        sshSwitch.setChecked(isNew || sshProperties != null);
        telnetSwitch.setChecked(telnetProperties != null);
        tagsLayout.replaceTagChips(hostEditModel.tags);
        parentGroupEditor.setParentGroup(hostEditModel.group);

        return createContentView(view);
    }

    /**
     * Both getters trim, so leading and trailing spaces never reach the saved host. They need a
     * built view.
     */
    public String getAlias() {
        return aliasEditText.getText().toString().trim();
    }

    public String getHostname() {
        return hostEditText.getText().toString().trim();
    }

    public GroupDBModel getGroup() {
        return hostEditModel.group;
    }

    /**
     * The address must be a valid host name; each switched-on section checks its own fields.
     */
    protected boolean validateFields() {
        // The check fails on empty text or on a value UriUtils rejects as a host name.
        // R.string.required_field is the message tied to this check.
        boolean valid = new MaterialEditTextValidator(hostEditText).validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String value) {
                return !TextUtils.isEmpty(value) && UriUtils.isHostValid(value);
            }
        });
        if (sshSwitch.isChecked()) {
            // validate() is placed before && so it always runs. Each switched-on section therefore
            // marks its own errors even when an earlier field has already failed.
            valid = sshEditor.validate() && valid;
        }
        if (telnetSwitch.isChecked()) {
            valid = telnetEditor.validate() && valid;
        }
        return valid;
    }

    /**
     * Updates the edited host, or adds a new one, then links the tags and closes the editor.
     */
    @Override
    public void onSave() {
        if (validateFields()) {
            // The host is built from the trimmed form values and from the group held in
            // hostEditModel.
            Host host = new Host(getHostname(), getAlias(), sshEditor.getProperties(), telnetEditor.getProperties(), null, getGroup());
            HostManager hostManager = AdapterRegistry.getInstance()
                    .getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper());
            // -1 marks a host with no stored row; onCreate sets it.
            long hostId = hostEditModel.idInDatabase;
            if (hostId != -1L) {
                try {
                    // If the host is not found, the stack trace is printed and saving goes on: the
                    // tags are still assigned to hostId and the editor still closes.
                    hostManager.updateHost(hostId, host);
                } catch (HostNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                hostId = hostManager.saveHost(host);
            }
            // Tags are linked only after the host has an id, because a new host gets its id from
            // saveHost.
            TagManager.assignTags(hostId, tagsLayout.getTagsList());
            onHostSaved(hostId);
            // The editor leaves the back stack only after a successful check. When the check fails
            // it stays open with the fields marked.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public int getOptionsMenuId() {
        return 0;
    }

    /**
     * Receives the stored id, either the existing one for an edit or the one saveHost returned,
     * before the editor is popped.
     */
    protected abstract void onHostSaved(long newHostId);
}
