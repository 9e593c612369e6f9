/*
 * Form for a local-shell connection built around one ConfigEditModel shared with the parent-group
 * and tags editors. onCreate resolves a group from arguments, onCreateView binds and wires the
 * widgets, onViewCreated copies the model into them, and onSave validates, writes the shell path
 * back, adds or updates the host through the sync coordinator, marks its icon, assigns tags and
 * pops the back stack. The shell spinner, the path field and shellType are kept in step: picking a
 * preset sets the hint and clears the path, while typing a path switches to the custom entry.
 * Subclasses fill the model through loadConnection before the views are filled.
 */
package com.server.auditor.ssh.client.fragments.editors.local.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.binary.BinaryInstaller;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.fragments.editors.base.BaseEditorFragment;
import com.server.auditor.ssh.client.fragments.editors.base.ConfigEditModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.hostops.TagManager;
import com.server.auditor.ssh.client.util.groups.GroupConnectionTypeResolver;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.util.SimpleTextWatcher;
import com.server.auditor.ssh.client.widget.editors.CharsetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.FontEditorLayout;
import com.server.auditor.ssh.client.widget.editors.ParentGroupEditorLayout;
import com.server.auditor.ssh.client.widget.editors.SnippetEditorLayout;
import com.server.auditor.ssh.client.widget.editors.TagsEditorLayout;
import com.server.auditor.ssh.client.widget.validation.MaterialEditTextValidator;
import com.server.auditor.ssh.client.widget.validation.Validator;

import java.util.List;

public abstract class BaseLocalEditorFragment extends BaseEditorFragment implements TitleIconProvider,
        ParentGroupEditorLayout.OnGroupAppliedListener {

    protected MaterialEditText aliasEditText;
    protected TagsEditorLayout tagsEditor;
    protected ParentGroupEditorLayout parentGroupEditor;
    /**
     * Passed to the parent-group and tags editors, so their changes land in the same object onSave
     * reads; its notes field carries the working directory.
     */
    protected ConfigEditModel hostEditModel = new ConfigEditModel();

    private FontEditorLayout fontEditor;
    private CharsetEditorLayout charsetEditor;
    private SnippetEditorLayout snippetEditor;
    private MaterialEditText pathEditText;
    private Spinner terminalSpinner;
    private MaterialEditTextValidator hostValidator;

    /**
     * Mirrors the spinner; BASH matches the default spinner position of 1, and validateForm reads
     * it to decide whether a path is required.
     */
    private LocalShellType shellType = LocalShellType.BASH;

    /**
     * Replaces any existing arguments with a bundle that holds only the connection, which
     * subclasses read back under the same key.
     */
    protected static Fragment attachConnection(Fragment fragment, Connection connection) {
        Bundle args = new Bundle();
        args.putParcelable("connection_bundle", connection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getLong returns 0 when the key is absent, so this never yields null and a
            // lookup still runs for bundles that carry only a connection.
            Long groupId = args.getLong("group_id");
            hostEditModel.group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
        }

        // The screen name sent is the subclass's title string, so each editor variant reports
        // separately.
        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.local_config_editor_fragment, container, false);

        bindViews(view);
        setupViews();

        return createContentView(view);
    }

    /**
     * Editors that accept a group get null here; group defaults come later through onGroupApplied
     * instead.
     */
    protected void bindViews(View view) {
        aliasEditText = (MaterialEditText) view.findViewById(R.id.alias_edit_text);
        fontEditor = (FontEditorLayout) view.findViewById(R.id.local_font_editor_layout);
        fontEditor.setFragmentAndGroup(getFragmentManager(), null);
        charsetEditor = (CharsetEditorLayout) view.findViewById(R.id.local_charset_editor_layout);
        charsetEditor.setFragmentAndGroup(getFragmentManager(), null);
        parentGroupEditor = (ParentGroupEditorLayout) view.findViewById(R.id.parent_group_editor_layout);
        parentGroupEditor.setDependencies(getFragmentManager(), null, null);
        parentGroupEditor.setHostEditModel(hostEditModel);
        parentGroupEditor.setOnGroupAppliedListener(this);
        tagsEditor = (TagsEditorLayout) view.findViewById(R.id.tags_editor_layout);
        tagsEditor.setFragmentManager(getFragmentManager());
        tagsEditor.setHostEditModel(hostEditModel);
        snippetEditor = (SnippetEditorLayout) view.findViewById(R.id.snippet_editor_layout);
        snippetEditor.setFragmentManagerAndGroup(getFragmentManager(), null);
        pathEditText = (MaterialEditText) view.findViewById(R.id.path_local_edit_text);
        terminalSpinner = (Spinner) view.findViewById(R.id.localTerminalSpinner);
    }

    protected void setupViews() {
        aliasEditText.setHint(R.string.local_alias_hint);
        setupTerminalSpinner();
        setupPathWatcher();
        setupPathValidator();
    }

    private void setupTerminalSpinner() {
        // Entry positions must line up with the LocalShellType order, because a position is turned
        // into a type with fromIndex.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.headerspiner,
                getActivity().getResources().getStringArray(R.array.LocalTerminal));
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_list_item);

        terminalSpinner.setAdapter(spinnerArrayAdapter);
        // Position 1 is BASH, matching the initial shellType.
        terminalSpinner.setSelection(1);
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shellType = LocalShellType.fromIndex(position);
                pathEditText.setHint(shellType.getPath());
                // Clearing the path for presets makes getShellPath fall back to the preset's path;
                // setText("") reports zero inserted characters, so the path watcher does not
                // switch back to custom.
                if (shellType != LocalShellType.CUSTOM) {
                    pathEditText.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        terminalSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    private void setupPathValidator() {
        hostValidator = new MaterialEditTextValidator(pathEditText);
    }

    private void setupPathWatcher() {
        // typing a path switches the spinner to the custom shell entry
        SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                // Only insertions count: deleting text leaves the shell type as it was, and the
                // resulting spinner change to CUSTOM keeps the typed text.
                if (lengthAfter > 0) {
                    shellType = LocalShellType.CUSTOM;
                    terminalSpinner.setSelection(shellType.ordinal());
                }
            }
        };
        pathEditText.addTextChangedListener(textWatcher);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillFromModel();
    }

    /**
     * Runs from onViewCreated, after bindViews, so every widget exists; a model without local
     * properties gets a fresh LocalProperties first.
     */
    protected void fillFromModel() {
        if (hostEditModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        // setAlias also writes the title back into the model, so the field and the model agree.
        setAlias(hostEditModel.title);
        snippetEditor.setConfig(hostEditModel.localProperties);
        snippetEditor.setStartupSnippet(hostEditModel.localProperties.getSnippet(), false, false);
        setColorScheme(hostEditModel.localProperties.getColorScheme());

        // a font size of zero is treated as unset
        Integer fontSize = hostEditModel.localProperties.getFontSize();
        if (fontSize != null && fontSize == 0) {
            fontSize = null;
        }
        // Writing the cleaned value back means later checks see null, not 0; for example a stored
        // size of 0 reaches the font editor as null.
        hostEditModel.localProperties.setFontSize(fontSize);
        parentGroupEditor.setHostEditModel(hostEditModel);
        charsetEditor.setConfig(hostEditModel.localProperties);
        charsetEditor.setCharset(hostEditModel.localProperties.getCharset(), false);
        fontEditor.setConfig(hostEditModel.localProperties);
        fontEditor.setFontSizeAndColor(hostEditModel.localProperties.getColorScheme(),
                hostEditModel.localProperties.getFontSize());
        tagsEditor.replaceTagChips(hostEditModel.tags);
        // With no stored path the spinner stays on its BASH default.
        if (!TextUtils.isEmpty(hostEditModel.notes)) {
            applyShellPath(hostEditModel.notes);
        }

        if (hostEditModel.group != null) {
            parentGroupEditor.setParentGroup(hostEditModel.group);
        }
    }

    /**
     * Only the working directory is copied here; the alias and group are read directly when the
     * Host is built.
     */
    protected void saveFormToModel() {
        if (hostEditModel.localProperties == null) {
            setLocalProperties(new LocalProperties());
        }
        hostEditModel.localProperties.setWorkingDirectory(getShellPath());
    }

    @Override
    public void onSave() {
        // An invalid form saves nothing and keeps the screen open.
        if (validateForm()) {
            saveFormToModel();

            Host host = new Host(getString(R.string.local_alias_hint),
                    (TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias()),
                    null,
                    null,
                    hostEditModel.localProperties,
                    getParentGroup());
            long hostId;
            // An id other than -1 comes from loadConnection, so a loaded connection is updated in
            // place and anything else is added as a new host.
            if (hostEditModel.idInDatabase != -1L) { // updating host
                hostId = hostEditModel.idInDatabase;
                host.setTimestamp(hostId);
                try {
                    AdapterRegistry.getInstance()
                            .getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper())
                            .updateHost(hostId, host);
                } catch (HostNotFoundException e) {
                    // On a missing host the error is only printed, and the steps below still run
                    // with the same id.
                    e.printStackTrace();
                }
            } else {
                hostId = AdapterRegistry.getInstance()
                        .getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper())
                        .saveHost(host);
            }
            // The stored row is read back by id so its icon type can be set to android and pushed
            // through the hosts API adapter; if no row is found this is skipped.
            HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(hostId);
            if (hostDBModel != null) {
                hostDBModel.setOsModelType(ConnectionIcons.ConnectionIcon.android);
                AdapterRegistry.getInstance().getHostsApiAdapter().putItem(hostDBModel);
            }

            List<TagDBModel> tags = tagsEditor.getTagsList();
            // Tags need the host's id, so they are assigned only after the save or update above.
            TagManager.assignTags(hostId, tags);

            getFragmentManager().popBackStack();
        }
    }

    public void setLocalProperties(LocalProperties localProperties) {
        hostEditModel.localProperties = localProperties;
    }


    public String getAlias() {
        return aliasEditText.getText().toString();
    }

    public void setAlias(String title) {
        hostEditModel.title = title;
        aliasEditText.setText(title);
    }

    public GroupDBModel getParentGroup() {
        return hostEditModel.group;
    }

    public void setColorScheme(String colorScheme) {
        hostEditModel.localProperties.setColorScheme(colorScheme);
    }

    /**
     * Must run before onViewCreated so fillFromModel shows these values; subclasses call it from
     * onCreate after the base onCreate.
     */
    public void loadConnection(Connection ldpConnection) {
        setLocalProperties(ldpConnection.getLocalProperties());
        hostEditModel.idInDatabase = ldpConnection.getItemId();
        hostEditModel.title = ldpConnection.getTitle();
        hostEditModel.tags = TagsEditorLayout.getTagsForConnection(ldpConnection);
        // The working directory is kept in notes, which fillFromModel later passes to
        // applyShellPath.
        hostEditModel.notes = ldpConnection.getLocalProperties().getWorkingDirectory();
        // The group comes from the stored host row, overriding any group resolved from arguments.
        hostEditModel.group = findParentGroup(ldpConnection);
    }

    @Override
    public int getOptionsMenuId() {
        return 0;
    }

    /**
     * Returns null when the host row is missing or has no group id.
     */
    private GroupDBModel findParentGroup(Connection connection) {
        GroupDBModel group;
        HostDBModel hostDBModel = AdapterRegistry.getInstance().getHostsDBAdapter()
                .getItemByLocalId(connection.getItemId());

        if (hostDBModel != null && hostDBModel.getGroupId() != null) {
            group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(hostDBModel.getGroupId());
        } else {
            group = null;
        }
        return group;
    }

    @Override
    public void onGroupApplied(GroupDBModel groupDBModel) {
        applyGroupDefaults(groupDBModel);
    }

    /**
     * Picks the group's inherited SSH properties (also for groups with both SSH and Telnet) or
     * Telnet properties, and does nothing for a null group or any other type.
     */
    public void applyGroupDefaults(GroupDBModel groupDBModel) {
        ConnectionProperties defaultProperties = null;

        if (groupDBModel != null) {
            ConnectionType connectionType = GroupConnectionTypeResolver
                    .resolveConnectionType(groupDBModel.getIdInDatabase());

            switch (connectionType) {
                case both_ssh_telnet:
                case ssh:
                    defaultProperties = GroupSshPropertiesResolver
                            .resolveSshProperties(groupDBModel.getIdInDatabase());
                    break;
                case telnet:
                    defaultProperties = GroupTelnetPropertiesResolver
                            .resolveTelnetProperties(groupDBModel.getIdInDatabase());
                    break;
                default:
                    break;
            }


            if (defaultProperties != null) {
                // The group charset is applied only when the local one is empty, so an explicit
                // charset wins.
                if (TextUtils.isEmpty(hostEditModel.localProperties.getCharset())) {
                    charsetEditor.setCharset(defaultProperties.getCharset(), true);
                }

                // Font size and colour are replaced as a pair when either is missing; for example
                // a local size of 14 with no colour scheme takes both values from the group,
                // replacing 14.
                if (hostEditModel.localProperties.getFontSize() == null
                        || TextUtils.isEmpty(hostEditModel.localProperties.getColorScheme())) {
                    fontEditor.setFontSizeAndColor(defaultProperties.getColorScheme(), defaultProperties.getFontSize());
                }
                // The group's startup snippet is merged rather than overwriting the local one.
                snippetEditor.setMergeStartupSnippet(defaultProperties.getSnippet());
            }
        }
    }

    /**
     * Maps a stored path back to a spinner position: the sh hint string gives 0, the bundled bash
     * binary path or an empty value gives 1, and anything else gives 2 with the path put into the
     * text field. Before the views are bound only notes is recorded.
     */
    protected void applyShellPath(String shellPath) {
        hostEditModel.notes = shellPath;

        if (terminalSpinner != null) {
            // spinner positions follow the LocalShellType order
            int which;
            if (getString(R.string.path_local_sh_hint).equals(shellPath)) {
                which = 0;
            } else if (BinaryInstaller.getBinaryPath(getActivity(), "bash_bin").equals(shellPath)
                    || TextUtils.isEmpty(shellPath)) {
                which = 1;
            } else {
                which = 2;
                // Setting the text also fires the path watcher, which selects the custom entry as
                // well.
                pathEditText.setText(shellPath);
            }
            terminalSpinner.setSelection(which);
            shellType = LocalShellType.fromIndex(which);
        }
    }

    /**
     * A typed path always wins; an empty one falls back to the preset for position 0 or 1, and
     * stays empty for the custom entry, which validateForm rejects.
     */
    protected String getShellPath() {
        String shellPath = pathEditText.getEditableText().toString();

        if (TextUtils.isEmpty(shellPath)) {
            // With an ArrayAdapter the item id equals the position, so 0 and 1 are the SH and BASH
            // entries.
            if (terminalSpinner.getSelectedItemId() == 0) {
                shellPath = getString(R.string.path_local_sh_hint);
            } else if (terminalSpinner.getSelectedItemId() == 1) {
                shellPath = BinaryInstaller.getBinaryPath(getActivity(), "bash_bin");
            }
        }

        return shellPath;
    }

    /**
     * The path is required only for the custom shell; for example SH with an empty path passes,
     * while CUSTOM with an empty path shows the required-field error.
     */
    protected boolean validateForm() {
        return hostValidator.validateResource(R.string.required_field, new Validator<String>() {
            @Override
            public boolean isValid(String value) {
                return shellType != LocalShellType.CUSTOM || !TextUtils.isEmpty(value);
            }
        });
    }
}
