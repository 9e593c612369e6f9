/*
 * Creates, updates and deletes host groups through the API adapters, keeping each group's SSH and
 * telnet configuration rows in step with the group. save() sends a group with a positive local id
 * to updateExisting and any other group to insertNew. It then reports the parent group to the
 * selection listener, writes the id back onto the model and starts a full sync. confirmDelete asks
 * the user first, then removes each chosen group depth-first. It reuses the inherited deleteHost
 * for member hosts. The sync helper and listener are only set by the three-argument constructor,
 * and save and confirmDelete use them.
 */
package com.server.auditor.ssh.client.hostops;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.groups.HostActionListener;
import com.server.auditor.ssh.client.dialog.ConfirmationDialogs;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;

import java.util.List;

public class GroupManager extends HostManager {
    private GroupDBAdapter groupDbAdapter;
    private GroupApiAdapter groupApiAdapter;

    private SyncServiceHelper syncService;
    private Context context;
    private HostActionListener.GroupSelectionListener groupSelectionListener;

    public GroupManager() {
        super();
    }

    /**
     * Fills the database and API adapters from the registry. The sync helper and listener stay
     * null here.
     */
    public GroupManager(Context context) {
        this.context = context;
        groupDbAdapter  = AdapterRegistry.getInstance().getGroupDBAdapter();
        hostDbAdapter   = AdapterRegistry.getInstance().getHostsDBAdapter();
        sshConfigDbAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        identityDbAdapter  = AdapterRegistry.getInstance().getIdentityDBAdapter();

        groupApiAdapter  = AdapterRegistry.getInstance().getGroupApiAdapter();
        hostApiAdapter   = AdapterRegistry.getInstance().getHostsApiAdapter();
        sshConfigApiAdapter = AdapterRegistry.getInstance().getSshConfigApiAdapter();
        identityApiAdapter  = AdapterRegistry.getInstance().getIdentityApiAdapter();
    }

    /**
     * Only constructor that sets the sync helper and selection listener, which save and
     * confirmDelete call unguarded.
     */
    public GroupManager(Context context, HostActionListener.GroupSelectionListener groupSelectionListener, SyncServiceHelper service) {
        this(context);
        this.groupSelectionListener = groupSelectionListener;
        this.syncService = service;
    }

    /**
     * A local id above zero means the group is already stored, so it is updated. Otherwise it is
     * inserted. For an existing group, updateExisting returns the unchanged local id.
     */
    public long save(GroupDBModel group) {
        long newGroupId;
        if (group.getIdInDatabase() > 0) {
            newGroupId = updateExisting(group);
        } else {
            newGroupId = insertNew(group);
        }
        if (groupSelectionListener != null)
            groupSelectionListener.onGroupSelected(group.getParentGroupId());

        // Stores the returned id on the caller's model, so a newly inserted group can be saved
        // again as an update.
        group.setIdInDatabase(newGroupId);
        syncService.startFullSync();
        return newGroupId;
    }

    /**
     * Configurations are saved first so their new ids are on the group before it is posted.
     * saveSshConfig returns null for a null configuration, leaving the group without SSH settings.
     */
    private long insertNew(GroupDBModel group) {
        SshProperties sshConfig = group.getSshConfig();
        TelnetProperties telnetConfig = group.getTelnetConfig();
        Long sshConfigId = SshConfigManager.saveSshConfig(sshConfig);
        Long telnetConfigId = TelnetConfigSync.saveProperties(telnetConfig);
        group.setSshConfigId(sshConfigId);
        group.setTelnetConfigId(telnetConfigId);
        return groupApiAdapter.postItem(group);
    }

    /**
     * Reconciles each configuration against the stored group and then puts the group. The local id
     * is returned unchanged.
     */
    private Long updateExisting(final GroupDBModel group) {
        final long groupId = group.getIdInDatabase();
        final GroupDBModel oldGroup = groupDbAdapter.getItemByLocalId(groupId);

        // Carries the server id and update time over from the stored row, so the put targets the
        // same record instead of looking new.
        group.setIdOnServer(oldGroup.getIdOnServer());
        group.setUpdatedAtTime(oldGroup.getUpdatedAtTime());

        // Four cases: an old config with no new one is deleted and unlinked, an old config with a
        // new one is updated in place, a new config alone is saved fresh, and neither leaves the
        // id null.
        if (oldGroup.getSshConfigId() != null) {
            if (group.getSshConfig() == null) {
                group.setSshConfigId(null);
                SshConfigManager.deleteSshConfig(oldGroup.getSshConfigId());
            } else group.setSshConfigId(SshConfigManager.updateSshConfig(oldGroup.getSshConfigId(), group.getSshConfig()));
        } else {
            group.setSshConfigId(group.getSshConfig() == null
                    ? null
                    : SshConfigManager.saveSshConfig(group.getSshConfig()));
        }

        // Same four-way reconciliation for the telnet configuration.
        if (oldGroup.getTelnetConfigId() != null) {
            if (group.getTelnetConfig() == null) {
                group.setTelnetConfigId(null);
                TelnetConfigSync.deleteProperties(oldGroup.getTelnetConfigId());
            } else group.setTelnetConfigId(TelnetConfigSync.updateProperties(oldGroup.getTelnetConfigId(), group.getTelnetConfig()));
        } else {
            group.setTelnetConfigId(group.getTelnetConfig() == null
                    ? null
                    : TelnetConfigSync.saveProperties(group.getTelnetConfig()));
        }

        groupApiAdapter.putItem(group);
        syncService.startFullSync();
        return group.getIdInDatabase();
    }

    /**
     * Both buttons share one listener. Deletion, a single full sync and re-selecting
     * currentGroupId happen only on the positive button, so cancelling changes nothing.
     */
    public void confirmDelete(final List<GroupDBModel> groups, final Long currentGroupId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        ConfirmationDialogs confirmationDialogs = new ConfirmationDialogs(dialog);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        for (GroupDBModel group : groups)
                            deleteRecursively(group);
                        syncService.startFullSync();
                        groupSelectionListener.onGroupSelected(currentGroupId);
                        break;
                }
                // Runs for either button, so the dialog closes whether or not anything was
                // deleted.
                dialog.cancel();
                dialog.dismiss();
            }
        };
        confirmationDialogs
                .deleteGroupDialog()
                .setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .create()
                .show();
    }

    /**
     * Children go first: member hosts through the inherited deleteHost, then nested groups by
     * recursion. The group's own configs and row are removed last, so no child is left pointing at
     * a deleted parent.
     */
    private void deleteRecursively(GroupDBModel group) {
        // Delete all hosts
        List<HostDBModel> hosts = hostDbAdapter.getItemsListByGroupId(group.getIdInDatabase());
        for (HostDBModel host : hosts) deleteHost(host.getIdInDatabase());

        // Delete all groups recursively
        List<GroupDBModel> groups = groupDbAdapter.getItemsListByGroupId(group.getIdInDatabase());
        for (GroupDBModel subgroup : groups) deleteRecursively(subgroup);

        // Delete SSH config
        if (group.getSshConfigId() != null)
            SshConfigManager.deleteSshConfig(group.getSshConfigId());

        // Delete Telnet config
        if (group.getTelnetConfigId() != null)
            TelnetConfigSync.deleteProperties(group.getTelnetConfigId());

        // Delete group
        groupApiAdapter.deleteItem(group);
    }
}
