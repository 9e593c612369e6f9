/*
 * Turns server host records into local host rows: it builds the model from label, icon and
 * address, resolves the OS icon name, and maps SSH config, telnet config and group references from
 * server ids to local row ids. It also normalizes the interaction date and saves the row by local
 * id if present, else by server id. Both merge kinds share this path, and deletions remove hosts
 * by server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import android.text.TextUtils;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;
import com.server.auditor.ssh.client.util.TimeUtils;

public class BulkMergeHosts extends BulkDataMergeService<HostFullData> {

    private HostsDBAdapter mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
    private SshConfigDBAdapter mSshConfigDBAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
    private TelnetConfigDBAdapter mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
    private GroupDBAdapter mGroupDBAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();

    @Override
    public void mergeFirstTime(HostFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(HostFullData data) {
        if(data != null) {
            WithRecourseId sshConfigId = data.getSshConfig();
            WithRecourseId telnetConfigId = data.getTelnetConfig();
            WithRecourseId groupId = data.getGroup();
            HostDBModel host;
            // If building the model throws, the exception is logged and only this record is
            // skipped; merge keeps looping over the remaining items.
            try {
                host = new HostDBModel(data.getLabel(), data.getIcon(), data.getAddress());
            } catch (Exception e) {
                ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                return;
            }
            // The OS name is tried first as a ConnectionIcon constant, then as an OsVersion
            // constant converted to an icon, and otherwise falls back to none; a null or empty
            // name goes straight to none.
            if (!TextUtils.isEmpty(data.getOsName())) {
                try {
                    host.setOsModelType(ConnectionIcons.ConnectionIcon.valueOf(data.getOsName()));
                } catch (IllegalArgumentException e1) {
                    try {
                        host.setOsModelType(ConnectionIcons.OsVersion.valueOf(data.getOsName()).toConnectionIcon());
                    } catch (IllegalArgumentException e2) {
                        host.setOsModelType(ConnectionIcons.ConnectionIcon.none);
                    }
                }
            } else {
                host.setOsModelType(ConnectionIcons.ConnectionIcon.none);
            }
            // A null reference clears the link through a reset call, while a reference to a config
            // not yet stored locally leaves the link as the new model holds it.
            if (sshConfigId != null) {
                SshRemoteConfigDBModel sshConfig = mSshConfigDBAdapter.getItemByRemoteId(sshConfigId.getId());
                if(sshConfig != null) {
                    host.setSshConfigId(sshConfig.getIdInDatabase());
                }
            } else {
                host.resetSshConfigId();
            }
            if (telnetConfigId != null) {
                TelnetRemoteConfigDBModel telnetConfig = mTelnetConfigDBAdapter.getItemByRemoteId(telnetConfigId.getId());
                if (telnetConfig != null) {
                    host.setTelnetConfigId(telnetConfig.getIdInDatabase());
                }
            } else {
                host.resetTelnetConfigId();
            }
            // The group link is set only when a local group with that server id already exists at
            // the time this host is merged.
            if (groupId != null) {
                GroupDBModel group = mGroupDBAdapter.getItemByRemoteId(groupId.getId());
                if(group != null) {
                    host.setGroupId(group.getIdInDatabase());
                }
            } else {
                host.resetGroupId();
            }
            host.setIdOnServer(data.getId());
            host.setUpdatedAtTime(data.getUpdatedAt());
            host.setInteractionDate(TimeUtils.normalizeIsoDate(data.getInteractionDate()));
            host.setStatus(0);
            // A local id in the data means the row is addressed by that id; otherwise the server
            // id identifies the row to edit.
            if(data.getLocalId() == null) {
                mHostsDBAdapter.editByRemoteId(data.getId(), host);
            } else {
                host.setIdInDatabase(data.getLocalId());
                mHostsDBAdapter.editByLocalId(data.getLocalId().intValue(), host);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // Ids in deletedItems.hosts are server ids, each removed from the local host table.
        for (Long i : deletedItems.hosts) {
            mHostsDBAdapter.removeItemByRemoteId(i);
        }
    }

}
