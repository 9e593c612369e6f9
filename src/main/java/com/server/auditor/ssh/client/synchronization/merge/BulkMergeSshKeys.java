/*
 * Merges SSH keys pulled from the sync server into the local key table, and removes keys the
 * server reports as deleted. On the first sync, mergeFirstTime matches by label against keys
 * stored before sync. A matching local key is either linked to its server id or kept, with the
 * server copy added as a backup. Later syncs go through mergeDefaultTime, which overwrites the row
 * found by local id, or by server id when no local id is given.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;

public class BulkMergeSshKeys extends BulkDataMergeService<SshKeyFullData> {


    private SshKeyDBAdapter mSshKeyDBAdapter;

    public BulkMergeSshKeys() {
        super();
        mSshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
    }

    @Override
    public void mergeFirstTime(SshKeyFullData sshKeyFullData) {
        if (sshKeyFullData != null) {
            // A null result means no local key carries this label, so the server key can be
            // inserted as is.
            SshKeyDBModel sshKeyDBModel = mSshKeyDBAdapter.getStorageKeysByLabel(sshKeyFullData.getLabel());
            // The trailing 0 is the status every server-built row starts with; the backup branch
            // below changes the local row, not this one, to 1.
            SshKeyDBModel apiModel = new SshKeyDBModel(sshKeyFullData.getLabel(), sshKeyFullData.getPassphrase(),
                    sshKeyFullData.getPrivateKey(), sshKeyFullData.getPublicKey(), sshKeyFullData.getCreatedTime(),
                    sshKeyFullData.getId(), 0);
            apiModel.setUpdatedAtTime(sshKeyFullData.getUpdatedAt());
            if (sshKeyDBModel == null) {
                mSshKeyDBAdapter.add(apiModel);
            } else if (sshKeyDBModel.equalsByLabelPrivatePublicAndPassphrase(sshKeyFullData)) {
                // Same key already stored locally: link it to the server entry
                sshKeyDBModel.setIdOnServer(sshKeyFullData.getId());
                sshKeyDBModel.setStatus(0);
                sshKeyDBModel.setDateTime(sshKeyFullData.getCreatedTime());
                sshKeyDBModel.setUpdatedAtTime(sshKeyFullData.getUpdatedAt());
                // editByLocalId takes an int, so the long local id is narrowed here.
                mSshKeyDBAdapter.editByLocalId(Long.valueOf(sshKeyDBModel.getIdInDatabase()).intValue(), sshKeyDBModel);
            } else {
                // Same label but different content: keep the local key and add the server one as a backup
                mSshKeyDBAdapter.setStatusByLocalId(sshKeyDBModel.getIdInDatabase(), 1);
                apiModel.setBackuped();
                mSshKeyDBAdapter.add(apiModel);
            }
        }
    }


    @Override
    public void mergeDefaultTime(SshKeyFullData sshKeyFullData) {
        if (sshKeyFullData != null) {
            SshKeyDBModel apiModel = new SshKeyDBModel(sshKeyFullData.getLabel(), sshKeyFullData.getPassphrase(),
                    sshKeyFullData.getPrivateKey(), sshKeyFullData.getPublicKey(), sshKeyFullData.getCreatedTime(),
                    sshKeyFullData.getId(), 0);
            apiModel.setUpdatedAtTime(sshKeyFullData.getUpdatedAt());
            SshKeyDBAdapter sshKeyDBAdapter = AdapterRegistry.getInstance().getSshKeyDBAdapter();
            // A server item without a local id is matched to its row by server id. One with a
            // local id overwrites that exact row, after the model is given the same id so the
            // stored row keeps it.
            if (sshKeyFullData.getLocalId() == null) {
                sshKeyDBAdapter.editByRemoteId(sshKeyFullData.getId(), apiModel);
            } else {
                apiModel.setIdInDatabase(sshKeyFullData.getLocalId());
                sshKeyDBAdapter.editByLocalId(sshKeyFullData.getLocalId().intValue(), apiModel);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // deleteSet and its sshKeys collection must be non-null, as both are dereferenced; each
        // entry is a server id.
        for (Long aLong : deleteSet.sshKeys) {
            mSshKeyDBAdapter.removeItemByRemoteId(aLong);
        }
    }
}
