/*
 * Keeps identity rows in step with the SSH and telnet configurations that reference them. An
 * identity that is not visible is treated as owned by its configuration: it is overwritten in
 * place or deleted along with it. A visible identity is only linked by id and is left untouched.
 * SshConfigManager and the telnet code call these helpers while saving, updating and deleting
 * configurations.
 */
package com.server.auditor.ssh.client.hostops;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class IdentityManager {
    /* **
     * Saves identity to database if needs
     * @param identity Identity model
     * @return new or existing identity id
     */
    public static Long saveIdentity(Identity identity) {
        // A null identity yields null, and a positive id counts as already stored, so that id is
        // returned without writing anything.
        if (identity == null) return null;
        if (identity.getId() > 0) return identity.getId();

        // New identities created here are stored with visibility false.
        IdentityDBModel model = new IdentityDBModel(
                identity.getUsername(),
                identity.getPassword(),
                identity.getTitle(),
                false
        );
        if (identity.getSshKey() != null)
            model.setSshKeyId(identity.getSshKey().getIdInDatabase());
        return AdapterRegistry.getInstance()
                .getIdentityApiAdapter()
                .postItem(model);
    }

    /*
     * Updates existing identity in database if needs
     * @param oldId Old identity id
     * @param sshConfig SSH config model
     * @return Identity id
     */
    public static Long updateSshIdentity(long oldId, SshProperties sshConfig) {
        Long identityId = null;
        IdentityDBModel oldIdentity = AdapterRegistry.getInstance()
                .getIdentityDBAdapter()
                .getItemByLocalId(oldId);
        // When the configuration or its identity is removed, the old identity is deleted only if
        // it is not visible. The method then returns null, so callers clear the link.
        if ((sshConfig == null) || (sshConfig.getIdentity() == null)) {
            if (!oldIdentity.isVisible())
                deleteIdentity(oldId);
            return identityId;
        }
        // A visible identity is just linked by its own id, and the old row is not modified.
        if (sshConfig.getIdentity().isVisible()) {
            identityId = sshConfig.getIdentity().getId();
        } else {
            // Rewrites the hidden old identity in place under its local id, server id and update
            // time, so the put updates that record. For example, oldId 7 stays 7 with the new
            // username and password.
            Identity i = sshConfig.getIdentity();
            IdentityDBModel model = new IdentityDBModel(
                    i.getTitle(),
                    i.getUsername(),
                    i.getPassword(),
                    i.getSshKey() == null ? null : i.getSshKey().getIdInDatabase(),
                    i.isVisible()
            );
            model.setUpdatedAtTime(oldIdentity.getUpdatedAtTime());
            model.setIdInDatabase(oldId);
            model.setIdOnServer(oldIdentity.getIdOnServer());
            AdapterRegistry.getInstance()
                    .getIdentityApiAdapter()
                    .putItem(model);
            identityId = oldId;
        }
        return identityId;
    }

    /**
     * Same rules as updateSshIdentity, applied to a telnet configuration's identity.
     */
    public static Long updateTelnetIdentity(long oldId, TelnetProperties telnetConfig) {
        Long identityId = null;
        IdentityDBModel oldIdentity = AdapterRegistry.getInstance()
                .getIdentityDBAdapter()
                .getItemByLocalId(oldId);
        if ((telnetConfig == null) || (telnetConfig.getIdentity() == null)) {
            if (!oldIdentity.isVisible())
                deleteIdentity(oldId);
            return identityId;
        }
        if (telnetConfig.getIdentity().isVisible()) {
            identityId = telnetConfig.getIdentity().getId();
        } else {
            Identity i = telnetConfig.getIdentity();
            IdentityDBModel model = new IdentityDBModel(
                    i.getTitle(),
                    i.getUsername(),
                    i.getPassword(),
                    i.getSshKey() == null ? null : i.getSshKey().getIdInDatabase(),
                    i.isVisible()
            );
            model.setUpdatedAtTime(oldIdentity.getUpdatedAtTime());
            model.setIdInDatabase(oldId);
            model.setIdOnServer(oldIdentity.getIdOnServer());
            AdapterRegistry.getInstance()
                    .getIdentityApiAdapter()
                    .putItem(model);
            identityId = oldId;
        }
        return identityId;
    }

    /*
     * Deletes identity from database
     * @param oldId Old identity id
     */
    public static void deleteIdentity(long oldId) {
        // The stored identity is passed to deleteItem without a null check, so oldId is expected
        // to exist.
        IdentityDBModel oldIdentity = AdapterRegistry.getInstance()
                .getIdentityDBAdapter()
                .getItemByLocalId(oldId);
        AdapterRegistry.getInstance()
                .getIdentityApiAdapter()
                .deleteItem(oldIdentity);
    }
}
