/*
 * Extends SshKey with the "updated_at" time used by the bulk sync models.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshKeyBulk extends SshKey {

    /**
     * Set only through the constructor and may be null.
     */
    @SerializedName(value = "updated_at")
    @Expose
    public String mUpdatedAt;

    public SshKeyBulk(String label, String paraphrase,
                      String privateKey, String publicKey, String updatedAt) {
        super(label, paraphrase, privateKey, publicKey);
        mUpdatedAt = updatedAt;
    }
}
