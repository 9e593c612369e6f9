/*
 * Saves server identity records into the local identity table. Each record becomes an
 * IdentityDBModel carrying username, password, label, server id, update time and visibility, with
 * its SSH key reference mapped to the local key row found by server id. It is saved by local id
 * when present, else by server id, and deletions remove identities by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeIdentities extends BulkDataMergeService<IdentityFullData> {

    private SshKeyDBAdapter mSshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
    private IdentityDBAdapter mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();

    @Override
    public void mergeFirstTime(IdentityFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(IdentityFullData data) {
        if(data != null) {
            IdentityDBModel model = initDBModel(data);
            // Example: local id 3 stamps the model with 3 and edits row 3 directly; a null local
            // id edits the row found by the server id.
            if(data.getLocalId() == null) {
                mIdentityDBAdapter.editByRemoteId(data.getId(), model);
            } else {
                model.setIdInDatabase(data.getLocalId());
                mIdentityDBAdapter.editByLocalId(data.getLocalId().intValue(), model);
            }
        }
    }

    private IdentityDBModel initDBModel(IdentityFullData data) {
        WithRecourseId sshKeyId = data.getSshKeyId();
        IdentityDBModel identityDBModel = new IdentityDBModel(data.getUsername(), data.getPassword(), data.getLabel(), data.getId(),
                0, data.getUpdatedAt(), data.isVisible());
        // A key reference whose key is not stored locally yet leaves the identity without a key
        // link.
        if (sshKeyId != null) {
            SshKeyDBModel sshKeyDBModel = mSshKeyDBAdapter.getItemByRemoteId(sshKeyId.getId());
            if (sshKeyDBModel != null) {
                identityDBModel.setSshKeyId(sshKeyDBModel.getIdInDatabase());
            }
        }
        return identityDBModel;
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // Ids in deletedItems.identities are server ids.
        for (Long i : deletedItems.identities) {
            mIdentityDBAdapter.removeItemByRemoteId(i);
        }
    }

}
