/*
 * Gson model of one tag-host link in the answer. It keeps the link's ids and update time and
 * exposes the tag and host only through their ids.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

/**
 * A tag-host link as returned by the server: its ids and the tag and host it joins, given as
 * server references.
 */
public class TagHostFullData {

    /**
     * The server id; a primitive int, so it reads 0 if the key is absent.
     */
    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * Boxed Long, so it is null when the answer has no local_id for this link.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("tag")
    private WithRecourseId mTag;

    @Expose
    @SerializedName("host")
    private WithRecourseId mHost;

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Reads the id inside the nested tag reference; if the answer had no tag object, mTag is null
     * and this throws NullPointerException.
     */
    public int getTagId() {
        return mTag.getId();
    }

    /**
     * Same as getTagId, for the host reference.
     */
    public int getHostId() {
        return mHost.getId();
    }
}
