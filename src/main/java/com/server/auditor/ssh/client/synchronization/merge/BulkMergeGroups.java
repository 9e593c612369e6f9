/*
 * Writes server group records into the local group table, turning each server reference to an SSH
 * config, telnet config or parent group into the local row id found by that server id. Both merge
 * kinds take the same path. A record is saved by its local id when it carries one, otherwise by
 * its server id, and deletions remove groups listed by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeGroups extends BulkDataMergeService<GroupFullData> {

    private SshConfigDBAdapter mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
    private GroupDBAdapter mGroupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();

    @Override
    public void mergeFirstTime(GroupFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(GroupFullData data) {
        if(data != null) {
            WithRecourseId parentGroupId = data.getParentGroupId();
            WithRecourseId sshConfigId = data.getSshConfigId();
            WithRecourseId telnetConfigId = data.getTelnetConfigId();
            GroupDBModel group = new GroupDBModel(data.getLabel());
            // When the referenced config is not stored locally yet, the link is set to null; when
            // there is no reference at all, the link stays as the new GroupDBModel holds it.
            if (sshConfigId != null) {
                SshRemoteConfigDBModel sshConfig = mSshConfigDBAdapter.getItemByRemoteId(sshConfigId.getId());
                if(sshConfig != null) {
                    group.setSshConfigId(sshConfig.getIdInDatabase());
                } else {
                    group.setSshConfigId(null);
                }
            }
            if (telnetConfigId != null) {
                TelnetRemoteConfigDBModel telnetConfig = mTelnetConfigDBAdapter.getItemByRemoteId(telnetConfigId.getId());
                if (telnetConfig != null) {
                    group.setTelnetConfigId(telnetConfig.getIdInDatabase());
                } else {
                    group.setTelnetConfigId(null);
                }
            }
            // The parent lookup only finds groups already stored locally, so a child that arrives
            // before its parent is stored with a null parent link.
            if (parentGroupId != null) {
                GroupDBModel parentGroup = mGroupDBAdapter.getItemByRemoteId(parentGroupId.getId());
                if(parentGroup != null) {
                    group.setParentGroupId(parentGroup.getIdInDatabase());
                } else {
                    group.setParentGroupId(null);
                }
            }
            group.setIdOnServer(data.getId());
            group.setUpdatedAtTime(data.getUpdatedAt());
            group.setStatus(0);
            // With no local id the server id picks the row, e.g. getId() 42 leads to
            // editByRemoteId(42, group); with local id 7 the model is stamped with 7 and
            // editByLocalId(7, group) is used.
            if(data.getLocalId() == null) {
                mGroupDBAdapter.editByRemoteId(data.getId(), group);
            } else {
                group.setIdInDatabase(data.getLocalId());
                mGroupDBAdapter.editByLocalId(data.getLocalId().intValue(), group);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // Each id in deletedItems.groups is a server id, and the list must not be null.
        for (Long i : deletedItems.groups) {
            mGroupDBAdapter.removeItemByRemoteId(i);
        }
    }

}
