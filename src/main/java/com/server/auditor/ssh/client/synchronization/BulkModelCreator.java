/*
 * Builds the outgoing bulk sync payload. It takes the pending update models from each bulk adapter
 * in the registry, and strips identity data when identity sync is off. It then encrypts the fields
 * of every model in place and gathers each table's deleted remote IDs into a DeleteSet. The result
 * is a BulkModel carrying the first-sync flag and the source label.
 */
package com.server.auditor.ssh.client.synchronization;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.encryption.BugReportingEncryptor;
import com.server.auditor.ssh.client.encryption.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.ArrayList;
import java.util.List;

class BulkModelCreator {

    @NonNull
    BulkModel getBulkModel(boolean isFirstBulkSync, AdapterRegistry adapterRegistry, String bulkSource) {
        // Any of these lists may be null; the identity stripping and encryptBulkModel both check
        // for null before iterating.
        List keySshKeyBulks = adapterRegistry.getSshKeyBulkAdapter().getUpdateModels();
        List<IdentityBulk> identityBulks = adapterRegistry.getIdentityBulkAdapter().getUpdateModels();
        List<HostBulk> hostBulks = adapterRegistry.getHostBulkAdapter().getUpdateModels();
        List<SshConfigBulk> sshConfigBulks = adapterRegistry.getSshConfigBulkAdapter().getUpdateModels();
        List<TelnetConfigBulk> telnetConfigBulks = adapterRegistry.getTelnetConfigBulkAdapter().getUpdateModels();
        List<SnippetBulk> snippetBulks = adapterRegistry.getSnippetBulkAdapter().getUpdateModels();
        List<Tag> tagBulks = adapterRegistry.getTagBulkAdapter().getUpdateModels();
        List<TagHostBulk> tagHostBulks = adapterRegistry.getTagHostBulkAdapter().getUpdateModels();
        List<RuleBulk> rules = adapterRegistry.getRuleBulkAdapter().getUpdateModels();
        List<GroupBulk> groupBulksTop = adapterRegistry.getGroupBulkAdapter().getUpdateModels();


        // Without identity sync, keys and identities are sent as empty lists rather than null. The
        // identity link on every SSH and telnet config is cleared, so the payload refers to no
        // identity. These setters change the adapter-returned models themselves.
        if (!SyncServiceHelper.isIdentitySynced()) {
            keySshKeyBulks = new ArrayList<>();
            identityBulks = new ArrayList<>();

            if (sshConfigBulks != null) {
                for (SshConfigBulk sshConfigBulk : sshConfigBulks) {
                    sshConfigBulk.setIdentityId(null);
                }
            }

            if (telnetConfigBulks != null) {
                for (TelnetConfigBulk telnetConfigBulk : telnetConfigBulks) {
                    telnetConfigBulk.setIdentityId(null);
                }
            }
        }

        // Encrypt fields for every model
        encryptBulkModel(snippetBulks);
        encryptBulkModel(keySshKeyBulks);
        encryptBulkModel(identityBulks);
        encryptBulkModel(sshConfigBulks);
        encryptBulkModel(telnetConfigBulks);
        encryptBulkModel(hostBulks);
        encryptBulkModel(rules);
        encryptBulkModel(tagHostBulks);
        encryptBulkModel(tagBulks);
        encryptBulkModel(groupBulksTop);

        // The DeleteSet constructor arguments are positional: keys, tag-hosts, identities, hosts,
        // SSH configs, telnet configs, snippets, rules, groups, tags. Swapping two would send one
        // table's deleted IDs as another's. Deleted key and identity IDs are included even when
        // identity sync is off.
        DeleteSet deleteSet =
                new DeleteSet(adapterRegistry.getSshKeyDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getTagHostDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getIdentityDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getHostsDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getSshConfigDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getTelnetConfigDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getSnippetDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getPFRulesDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getGroupDBAdapter().getDeletedRemoteId(),
                        adapterRegistry.getTagDBAdapter().getDeletedRemoteId());

        // These arguments are also positional and must follow the BulkModel constructor order; the
        // lists go in after the stripping and in-place encryption above.
        return new BulkModel(isFirstBulkSync, hostBulks, sshConfigBulks, telnetConfigBulks,
                snippetBulks, keySshKeyBulks, groupBulksTop, tagBulks, tagHostBulks,
                rules, identityBulks, deleteSet, bulkSource);
    }

    /**
     * A null list is skipped. Each element is encrypted in place, selected by its runtime class,
     * with a new processor and encryptor for every element. A null element would throw at
     * getClass().
     */
    private void encryptBulkModel(List<?> bulkModels) {
        if (bulkModels != null) {
            for (Object bulkModel : bulkModels) {
                EncryptedFieldsProcessor encryptedFieldsProcessor = new EncryptedFieldsProcessor(new BugReportingEncryptor());
                encryptedFieldsProcessor.encryptFields(bulkModel, bulkModel.getClass());
            }
        }
    }
}
