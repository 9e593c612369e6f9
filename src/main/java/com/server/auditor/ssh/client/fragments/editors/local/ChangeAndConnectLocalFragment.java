/*
 * Editor for a local-shell connection that always stores the form as a new host instead of
 * updating the loaded one. It fills the shared local model from the passed connection, then on
 * save builds a local-only Host, saves it, tags it and closes.
 */
package com.server.auditor.ssh.client.fragments.editors.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.editors.local.base.BaseLocalEditorFragment;
import com.server.auditor.ssh.client.hostops.TagManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class ChangeAndConnectLocalFragment extends BaseLocalEditorFragment {

    public ChangeAndConnectLocalFragment() {
        super();
    }

    public static Fragment newInstance(Connection connection) {
        return attachConnection(new ChangeAndConnectLocalFragment(), connection);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments here hold only "connection_bundle", so the base onCreate has already looked up
        // a group for the default id of 0; loadConnection runs afterwards and replaces that group
        // with the connection's own.
        Bundle args = getArguments();
        Connection connection = args.getParcelable("connection_bundle");
        loadConnection(connection);
    }

    @Override
    public void onSave() {
        // Only the working directory is copied into the model; validateForm is not called on this
        // path.
        saveFormToModel();

        // The hostname is always the local alias hint string, and an empty alias falls back to
        // that same string.
        Host host = new Host(getString(R.string.local_alias_hint),
                (TextUtils.isEmpty(getAlias()) ? getString(R.string.local_alias_hint) : getAlias()),
                null,
                null,
                hostEditModel.localProperties,
                getParentGroup());

        List<TagDBModel> tags = tagsEditor.getTagsList();

        // Tags need the id returned by saveHost, so the host is added first.
        TagManager.assignTags(
                AdapterRegistry.getInstance()
                        .getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper())
                        .saveHost(host),
                tags);

        // Leaves the editor once the new host and its tags are stored.
        getFragmentManager().popBackStack();
    }

    @Override
    public int getTitleRes() {
        return R.string.change_and_connect_fragment;
    }
}
