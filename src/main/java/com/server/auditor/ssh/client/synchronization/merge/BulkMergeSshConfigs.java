/*
 * Builds local SSH config rows from server records: port, font size, timeout and keep-alive values
 * are copied with 0 turned into null, four boolean settings are nulled, the color scheme is
 * converted, and identity and startup snippet references are mapped to local row ids. How the
 * identity link is chosen depends on whether identities are synced. The model is saved by local id
 * when present, else by server id, and deletions remove configs by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeSshConfigs extends BulkDataMergeService<SshConfigFullData> {

    private SnippetDBAdapter mSnippetDBAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();
    private SshConfigDBAdapter mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
    private IdentityDBAdapter mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();

    @Override
    public void mergeFirstTime(SshConfigFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(SshConfigFullData data) {
        if(data != null) {
            SshRemoteConfigDBModel model = initDBModel(data);
            if(data.getLocalId() == null) {
                mSshConfigDBAdapter.editByRemoteId(data.getId(), model);
            } else {
                model.setIdInDatabase(data.getLocalId());
                mSshConfigDBAdapter.editByLocalId(data.getLocalId().intValue(), model);
            }
        }
    }

    private SshRemoteConfigDBModel initDBModel(SshConfigFullData data) {
        WithRecourseId identityId = data.getIdentityId();
        WithRecourseId startupSnippetId = data.getStartupSnippetId();
        SshRemoteConfigDBModel model = new SshRemoteConfigDBModel();
        // Status starts at 0, and each setter below that meets a 0 value switches it to 1, so this
        // order matters: setting the status after them would undo that.
        model.setStatus(0);
        setPort(data, model);
        setFontSize(data, model);
        temporarySetBooleanFileds(model);
        setTimeot(data, model);
        setKeepAlivePackages(data, model);
        model.setColorScheme(VariablesConverter.convertFromApiColorScheme(data.getColorScheme()));
        model.setCharset(data.getCharset());
        model.setIdOnServer(data.getId());
        model.setUpdatedAtTime(data.getUpdatedAt());
        // When identities are synced, the server's identity reference is resolved by its server
        // id; otherwise that reference is ignored and the identity link already stored on the
        // local row with this local id is carried over.
        if (SyncServiceHelper.isIdentitySynced()) {
            if (identityId != null) {
                IdentityDBModel identity = mIdentityDBAdapter.getItemByRemoteId(identityId.getId());
                if (identity != null) {
                    model.setIdentityId(identity.getIdInDatabase());
                }
            }
        } else {
            if (data.getLocalId() != null) {
                // A missing row for this local id leaves the identity link unset.
                SshRemoteConfigDBModel sshConfigModel =
                        mSshConfigDBAdapter.getItemByLocalId(data.getLocalId());
                if (sshConfigModel != null && sshConfigModel.getIdentityId() != null) {
                    model.setIdentityId(sshConfigModel.getIdentityId());
                }
            }
        }
        // A startup snippet that is not stored locally yet leaves the snippet link unset.
        if (startupSnippetId != null) {
            SnippetDBModel snippetDBModel = mSnippetDBAdapter.getItemByRemoteId(startupSnippetId.getId());
            if (snippetDBModel != null) {
                model.setStartupSnippetId(snippetDBModel.getIdInDatabase());
            }
        }
        return model;
    }

    /**
     * Example: 0 stores null and sets status 1; 30 stores 30; null stores null and keeps the
     * status as it was.
     */
    private void setKeepAlivePackages(SshConfigFullData data, SshRemoteConfigDBModel model) {
        Integer keepAlivePackages = data.getKeepAlivePackages();
        if(keepAlivePackages != null && keepAlivePackages == 0) {
            model.setKeepAlivePackages(null);
            model.setStatus(1);
        } else {
            model.setKeepAlivePackages(keepAlivePackages);
        }
    }

    /**
     * Same rule as setKeepAlivePackages: a timeout of 0 becomes null with status 1, and any other
     * value, including null, is copied.
     */
    private void setTimeot(SshConfigFullData data, SshRemoteConfigDBModel model) {
        Integer timeout = data.getTimeout();
        if(timeout != null && timeout == 0) {
            model.setTimeout(null);
            model.setStatus(1);
        } else {
            model.setTimeout(timeout);
        }
    }

    /**
     * Clears the four boolean settings on every merged config; none of them is read from the
     * server record.
     */
    private void temporarySetBooleanFileds(SshRemoteConfigDBModel model) {
        model.setStrictCheckHostKey(null);
        model.setUseSshKey(null);
        model.setIsPortForwarding(null);
        model.setIsCursorBlink(null);
    }

    /**
     * A font size of 0 becomes null and sets status 1; other values are kept as given.
     */
    private void setFontSize(SshConfigFullData data, SshRemoteConfigDBModel model) {
        Integer fontSize = data.getFontSize();
        if(fontSize != null && fontSize == 0) {
            model.setFontSize(null);
            model.setStatus(1);
        } else {
            model.setFontSize(fontSize);
        }
    }

    /**
     * Port 0 is stored as null with status 1, while 22 stays 22 and the status keeps its current
     * value.
     */
    private void setPort(SshConfigFullData data, SshRemoteConfigDBModel model) {
        Integer port = data.getPort();
        if(port != null && port == 0) {
            model.setPort(null);
            model.setStatus(1);
        } else {
            model.setPort(port);
        }
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // deletedItems.sshConfigs holds server ids, each removed from the local config table.
        for (Long i : deletedItems.sshConfigs) {
            mSshConfigDBAdapter.removeItemByRemoteId(i);
        }
    }

}
