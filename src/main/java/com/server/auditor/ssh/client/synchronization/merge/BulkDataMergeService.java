/*
 * Base for the per-entity merge steps of a sync: merge decrypts the encrypted fields of each
 * downloaded item, passes it to the subclass's first-time or default merge according to the merge
 * type, and then applies the server's deletions.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.encryption.BugReportingEncryptor;
import com.server.auditor.ssh.client.encryption.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;

import java.util.List;

public abstract class BulkDataMergeService<T> {

    protected static final EncryptedFieldsProcessor mRemoteEncryptor = new EncryptedFieldsProcessor(new BugReportingEncryptor());

    /**
     * A merge type other than FirstMerge or DefaultMerge skips every item but still runs
     * deleteItems; items is iterated directly, so it must not be null.
     */
    public void merge(List<T> items, DeleteSet deletedItems, SyncIntentService.MergeType mergeType) {
        if(mergeType == SyncIntentService.MergeType.FirstMerge) {
            for (T i : items) {
                mergeFirstTime((T) mRemoteEncryptor.decryptFields(i, i.getClass()));
            }
        } else if(mergeType == SyncIntentService.MergeType.DefaultMerge) {
            for (T i : items) {
                mergeDefaultTime((T) mRemoteEncryptor.decryptFields(i, i.getClass()));
            }
        }
        deleteItems(deletedItems);
    }

    public abstract void mergeFirstTime(T data);

    public abstract void mergeDefaultTime(T data);

    public abstract void deleteItems(DeleteSet deletedItems);

}
