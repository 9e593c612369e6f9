/*
 * Saves, updates and deletes hosts along with their SSH, local and telnet configuration rows,
 * using the adapters fetched from the registry. Configuration rows are written before the host row
 * so their ids can be stored on it. When a host is deleted, its configurations are removed before
 * the host itself. saveHost and updateHost end by starting a full sync, which needs the helper
 * that only the SyncServiceHelper constructor sets. getHostDisplayName is a static helper that
 * builds the text label for a host.
 */
package com.server.auditor.ssh.client.hostops;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.exceptions.HostNotFoundException;
import com.server.auditor.ssh.client.util.TimeUtils;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionScope;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter;

import java.util.Date;

public class HostManager {
    protected HostsDBAdapter hostDbAdapter;
    protected HostsApiAdapter hostApiAdapter;
    protected SshConfigDBAdapter sshConfigDbAdapter;
    protected SshConfigApiAdapter sshConfigApiAdapter;
    protected IdentityDBAdapter identityDbAdapter;
    protected IdentityApiAdapter identityApiAdapter;
    /**
     * Set only by the one-argument constructor. saveHost and updateHost call it unguarded, so the
     * no-argument form suits only deleteHost and the static helper.
     */
    private SyncServiceHelper syncService;

    public HostManager() {
        hostDbAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        hostApiAdapter = AdapterRegistry.getInstance().getHostsApiAdapter();
        sshConfigDbAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        sshConfigApiAdapter = AdapterRegistry.getInstance().getSshConfigApiAdapter();
        identityDbAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();
        identityApiAdapter = AdapterRegistry.getInstance().getIdentityApiAdapter();
    }

    public HostManager(SyncServiceHelper syncService) {
        this();
        this.syncService = syncService;
    }

    /**
     * Writes each configuration first, and a group that has not been stored yet, so their ids can
     * go into the host model. It then posts the host and returns the new id narrowed to int.
     */
    public int saveHost(Host host) {
        // The remote id is the formatted current time, and it is passed on to the database model
        // below.
        host.setRemoteId(TimeUtils.formatDateTime(new Date()));
        Long newSshConfigId = SshConfigManager.saveSshConfig(host.getSshProperties());
        Long newLocalConfigId = LocalConfigManager.saveLocalConfig(host.getLocalProperties());
        Long newTelnetConfigId = TelnetConfigSync.saveProperties(host.getTelnetProperties());
        Long groupId = null;
        if (host.getGroup() != null) {
            groupId = host.getGroup().getIdInDatabase();
            // A group with no positive local id is inserted straight into the group database
            // adapter. Unlike the host, it is not posted through an API adapter.
            if (groupId <= 0) {
                groupId = AdapterRegistry.getInstance()
                        .getGroupDBAdapter()
                        .add(host.getGroup());
            }
        }
        HostDBModel dbModel = host.toDatabaseModel(newSshConfigId, newTelnetConfigId, newLocalConfigId, groupId, host.getUuid(), host.getRemoteId());
        Long newHostId = hostApiAdapter.postItem(dbModel);
        syncService.startFullSync();
        return newHostId.intValue();
    }

    /**
     * Throws if the stored host is missing. Otherwise it copies the new values onto that stored
     * row, reconciles the configurations for the host's scope, puts the row and starts a full
     * sync.
     */
    public boolean updateHost(long hostId, Host host) throws HostNotFoundException {
        HostDBModel oldHost = hostDbAdapter.getItemByLocalId(hostId);
        if (oldHost == null)
            throw new HostNotFoundException("Old Host DB is not found");

        host.setTimestamp(hostId);
        // The update is built on the stored row, so fields the Host does not fill keep their
        // stored values.
        HostDBModel host2Update = host.fillDatabaseModel(oldHost);
        host2Update.setInteractionDate(TimeUtils.formatDateTime(new Date()));

        // Only the configurations of the current scope are touched. A local host reconciles its
        // local config, and a remote host reconciles its SSH and telnet configs. Any other scope
        // puts the host with its config ids as they were.
        if (host.getListItem() == ConnectionScope.local) {
            if (oldHost.hasLocalConfig()) {
                if (host.getLocalProperties() == null) {
                    LocalConfigManager.deleteLocalConfig(oldHost.getLocalConfigId());
                    host2Update.setLocalConfigId(null);
                } else host2Update.setLocalConfigId(LocalConfigManager.updateLocalConfig(oldHost.getLocalConfigId(), host.getLocalProperties()));
            } else {
                host2Update.setLocalConfigId(host.getLocalProperties() == null
                        ? null
                        : LocalConfigManager.saveLocalConfig(host.getLocalProperties()));
            }
        } else if (host.getListItem() == ConnectionScope.remote) {
            // Deletes and unlinks, updates in place, or saves fresh, depending on whether an old
            // config exists and a new one is given.
            if (oldHost.hasSshConfig()) {
                if (host.getSshProperties() == null) {
                    SshConfigManager.deleteSshConfig(oldHost.getSshConfigId());
                    host2Update.setSshConfigId(null);
                } else host2Update.setSshConfigId(SshConfigManager.updateSshConfig(oldHost.getSshConfigId(), host.getSshProperties()));
            } else {
                host2Update.setSshConfigId(host.getSshProperties() == null
                        ? null
                        : SshConfigManager.saveSshConfig(host.getSshProperties()));
            }
            if (oldHost.hasTelnetConfig()) {
                if (host.getTelnetProperties() == null) {
                    TelnetConfigSync.deleteProperties(oldHost.getTelnetConfigId());
                    host2Update.setTelnetConfigId(null);
                } else host2Update.setTelnetConfigId(TelnetConfigSync.updateProperties(oldHost.getTelnetConfigId(), host.getTelnetProperties()));
            } else {
                host2Update.setTelnetConfigId(host.getTelnetProperties() == null
                        ? null
                        : TelnetConfigSync.saveProperties(host.getTelnetProperties()));
            }
        }
        // Success means the put reported exactly one affected row. A full sync starts whatever the
        // outcome.
        boolean status = hostApiAdapter.putItem(host2Update) == 1;
        syncService.startFullSync();
        return status;
    }

    /**
     * The stored host is used without a null check, so hostId must exist. Dependent configurations
     * are deleted before the host row, while their ids can still be read from it.
     */
    public void deleteHost(long hostId) {
        HostDBModel oldHost = hostDbAdapter.getItemByLocalId(hostId);
        if (oldHost.getSshConfigId() != null)
            SshConfigManager.deleteSshConfig(oldHost.getSshConfigId());
        if (oldHost.getLocalConfigId() != null)
            LocalConfigManager.deleteLocalConfig(oldHost.getLocalConfigId());
        if (oldHost.getTelnetConfigId() != null)
            TelnetConfigSync.deleteProperties(oldHost.getTelnetConfigId());
        hostApiAdapter.deleteItem(oldHost);
    }

    /**
     * A non-empty colour scheme always wins. Otherwise only SSH hosts add user and the SSH font
     * size after a colon: for example user "root", host "srv" and font size 22 give "root@srv:22",
     * and a font size of 0 or null gives "root@srv".
     * With no username the host name is used alone.
     */
    public static String getHostDisplayName(Host host) {
        String username = "";
        // Starts at 0, so a non-SSH host falls through to the forms without a colon.
        Integer port = 0;

        if (!TextUtils.isEmpty(host.getColorScheme())) {
            return host.getColorScheme();
        }

        switch (host.getItem()) {
            case ssh:
                username = host.getRemoteSshProperties().getIdentityUsername();
                port = host.getRemoteSshProperties().getFontSize();
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(username)) {
            // The null check comes first because comparing a null Integer with 0 would unbox it
            // and throw.
            if (port != null && port != 0) {
                return String.format("%s@%s:%d", username, host.getAddress(), port);
            } else { // if we haven't port
                return String.format("%s@%s", username, host.getAddress());
            }
        } else return host.getAddress();
    }
}
