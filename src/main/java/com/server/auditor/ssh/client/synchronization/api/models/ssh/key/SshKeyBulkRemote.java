/*
 * Turns a database SSH key into a bulk sync item that is identified by its id on the server.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SshKeyBulkRemote extends SshKeyBulk {

    /**
     * Used by BulkApiAdapter to map each database model to a bulk item; Validate.notNull throws a
     * NullPointerException for a null model, and the string fields are passed on unchanged, so
     * null values are not replaced with "".
     */
    public static final BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SshKeyBulk, SshKeyDBModel>() {
        @Override
        public SshKeyBulk createItem(SshKeyDBModel item) {
            Validate.notNull(item);
            return new SshKeyBulkRemote(
                    item.getLabel(),
                    item.getPassphrase(),
                    item.getPrivateKey(),
                    item.getPublicKey(),
                    item.getIdOnServer(),
                    item.getUpdatedAtTime());
        }
    };

    /**
     * Holds the server id and is sent under "id"; it is null if the database model has no server
     * id.
     */
    @Expose
    @SerializedName(value = "id")
    private Long mId;

    public SshKeyBulkRemote(String label, String paraphrase, String privateKey, String publicKey, Long id, String updatedAt) {
        super(label, paraphrase, privateKey, publicKey, updatedAt);
        mId = id;
    }
}
