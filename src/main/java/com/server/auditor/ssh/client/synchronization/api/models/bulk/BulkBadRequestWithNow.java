/*
 * Maps a single JSON "now" field to a public string; unlike the other models it is not Parcelable.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BulkBadRequestWithNow{

    @Expose
    @SerializedName("now")
    public String mNow;

}
