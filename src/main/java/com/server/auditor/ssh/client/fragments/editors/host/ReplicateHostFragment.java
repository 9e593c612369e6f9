/*
 * Editor screen that saves the shown host as a new, separate host instead of updating the one it
 * was opened with. It validates the form, gives the copy its own row for any hidden identity,
 * builds a Host from the SSH and Telnet editors and the chosen group, saves it, attaches the tags
 * and closes the screen.
 */
package com.server.auditor.ssh.client.fragments.editors.host;

import android.support.v4.app.Fragment;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.editors.base.HostEditorFragment;
import com.server.auditor.ssh.client.hostops.TagManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.List;

public class ReplicateHostFragment extends HostEditorFragment {
    public ReplicateHostFragment() {
        super();
    }

    public static Fragment newInstance(Connection connection) {
        return withConnectionArguments(new ReplicateHostFragment(), connection);
    }

    @Override
    public void onSave() {
        // If validation fails nothing is saved and the screen stays open, so the field errors
        // remain visible.
        if (validateFields()) {
            SshProperties sshProperties = sshEditor.getProperties();
            TelnetProperties telnetProperties = telnetEditor.getProperties();
            // A hidden identity is the original's own login: the copy gets its own row of it, while a
            // visible identity stays shared.
            for (ConnectionRemoteProperties properties : new ConnectionRemoteProperties[]{sshProperties, telnetProperties}) {
                if (properties != null && properties.getIdentity() != null && !properties.getIdentity().isVisible()) {
                    properties.getIdentity().setId(0);
                }
            }
            // The notes slot is passed as null, so a copy never carries over the source host's
            // notes.
            Host host = new Host(getHostname(), getAlias(), sshProperties, telnetProperties, null, getGroup());
            List<TagDBModel> tags = tagsLayout.getTagsList();

            // Tags are attached to the id returned by saveHost, so the host must be added first.
            TagManager.assignTags(
                    AdapterRegistry.getInstance()
                            .getSyncCoordinator(AdapterRegistry.getInstance().getSyncServiceHelper())
                            .saveHost(host),
                    tags);

            // Closes the editor only after both the host and its tags have been stored.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.replicate;
    }

    @Override
    protected void onHostSaved(long newHostId) {

    }
}
