/*
 * Saves, updates and deletes SSH configuration rows and keeps their linked identity and startup
 * snippet in step. Identities are saved through IdentityManager before the configuration that
 * refers to them. Updates mutate the stored row and put it back under the same local and server
 * ids. Deleting a configuration also deletes its identity when that identity is not visible.
 */
package com.server.auditor.ssh.client.hostops;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class SshConfigManager {
    /**
     * Saves SSH configuration to database
     * @param sshConfig SSH configuration model
     * @return new sshconfig id
     */
    public static Long saveSshConfig(SshProperties sshConfig) {
        if (sshConfig == null) return null;
        // The identity is saved first, and its new id is written back onto the identity before the
        // configuration model is built from it.
        Long identityId = IdentityManager.saveIdentity(sshConfig.getIdentity());
        if (sshConfig.getIdentity() != null && identityId != null)
            sshConfig.getIdentity().setId(identityId);
        SshRemoteConfigDBModel model = sshConfig.toSshConfigModel();
        return AdapterRegistry.getInstance()
                .getSshConfigApiAdapter().postItem(model);
    }

    /*
     * Updates existing SSH configuration in database
     * @param oldId Old SSH configuration id
     * @param sshConfig SSH configuration model
     * @return Id of the updated SSH configuration
     */
    public static long updateSshConfig(long oldId, SshProperties sshConfig) {
        SshConfigDBAdapter dbAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        SshRemoteConfigDBModel oldSshConfig = dbAdapter.getItemByLocalId(oldId);
        // applySshProperties mutates the loaded row, so fields it does not copy keep their stored
        // values. Setting the server id again keeps the put targeting the same record.
        SshRemoteConfigDBModel model = applySshProperties(oldSshConfig, sshConfig);
        model.setIdOnServer(oldSshConfig.getIdOnServer());

        // If the identity keeps its id, it is updated in place through updateSshIdentity.
        if (sshConfig.getIdentity() != null &&
                model.getIdentityId() != null &&
                sshConfig.getIdentity().getId() == model.getIdentityId())
            model.setIdentityId(IdentityManager.updateSshIdentity(oldSshConfig.getIdentityId(), sshConfig));
        else if (sshConfig.getIdentity() == null) {
            // If the identity was removed and an old one exists, updateSshIdentity deletes a
            // hidden one and returns null, which clears the link. With no old identity, the id is
            // left as loaded.
            if (oldSshConfig.getIdentityId() != null)
                model.setIdentityId(IdentityManager.updateSshIdentity(oldSshConfig.getIdentityId(), sshConfig));
        } else {
            // For a different identity, or one added where none was linked, a hidden old identity
            // is deleted before the new one is saved. saveIdentity returns the existing id for an
            // already stored identity.
            if (oldSshConfig.getIdentityId() != null) {
                IdentityDBModel tmp = AdapterRegistry.getInstance()
                        .getIdentityDBAdapter()
                        .getItemByLocalId(oldSshConfig.getIdentityId());
                if (!tmp.isVisible())
                    IdentityManager.deleteIdentity(oldSshConfig.getIdentityId());
            }
            model.setIdentityId(IdentityManager.saveIdentity(sshConfig.getIdentity()));
        }

        // A changed snippet id replaces the stored one, a missing snippet clears it, and a snippet
        // added where none was set is linked. When the ids are equal, the stored link is kept.
        if (sshConfig.getSnippet() != null &&
                model.getStartupSnippetId() != null &&
                sshConfig.getSnippet().getId() != model.getStartupSnippetId())
            model.setStartupSnippetId(sshConfig.getSnippet().getId());
        else if (sshConfig.getSnippet() == null)
            model.setStartupSnippetId(null);
        else if (model.getStartupSnippetId() == null)
            model.setStartupSnippetId(sshConfig.getSnippet().getId());

        AdapterRegistry.getInstance()
                .getSshConfigApiAdapter().putItem(model);
        // The row was loaded by oldId and keeps its local id, so callers get the same id back.
        return model.getIdInDatabase();
    }

    /*
     * Deletes existing SSH configuration in database
     * @param oldId Old SSH configuration id
     */
    public static void deleteSshConfig(long oldId) {
        SshConfigDBAdapter dbAdapter = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        SshRemoteConfigDBModel oldSshConfig = dbAdapter.getItemByLocalId(oldId);
        // A hidden identity is deleted before the configuration, while its id can still be read
        // from the stored row. Visible identities are kept.
        if (oldSshConfig.getIdentityId() != null) {
            IdentityDBModel oldIdentity = AdapterRegistry.getInstance()
                    .getIdentityDBAdapter()
                    .getItemByLocalId(oldSshConfig.getIdentityId());
            if (!oldIdentity.isVisible())
                AdapterRegistry.getInstance()
                        .getIdentityApiAdapter()
                        .deleteItem(oldIdentity);
        }
        AdapterRegistry.getInstance()
                .getSshConfigApiAdapter().deleteItem(oldSshConfig);
    }

    /**
     * Overwrites the listed fields on the given row and returns that same object.
     */
    private static SshRemoteConfigDBModel applySshProperties(SshRemoteConfigDBModel dbModel, SshProperties sshProperties) {
        dbModel.setCharset(sshProperties.getCharset());
        dbModel.setColorScheme(sshProperties.getColorScheme());
        dbModel.setFontSize(sshProperties.getFontSize());

        dbModel.setIsCursorBlink(sshProperties.isCursorBlink());
        dbModel.setIsPortForwarding(sshProperties.getX11Forwarding());
        dbModel.setPort(sshProperties.getRemotePort());
        dbModel.setKeepAlivePackages(sshProperties.getKeepAliveInterval());
        dbModel.setStrictCheckHostKey(sshProperties.getUseCompression());
        dbModel.setTimeout(sshProperties.getConnectionTimeout());
        dbModel.setUseSshKey(sshProperties.getAgentForwarding());

        return dbModel;
    }
}
