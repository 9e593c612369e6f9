/*
 * Carries a full SSH config record as the server returns it, adding the server id, resource URI,
 * update time, optional local id and nested identity and startup snippet references to the shared
 * config fields. Gson fills it from JSON through the @Expose and @SerializedName fields, and
 * Parcel moves it between Android components. The Parcel constructor must read values in exactly
 * the order writeToParcel writes them: first the base class fields, then id, URI, update time,
 * identity, snippet and local id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class SshConfigFullData extends SshConfigWithoutForeign implements Parcelable {

    /**
     * Primitive int, so it stays 0 when Gson finds no "id" key or when the object is built by the
     * no-argument constructor.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

    /**
     * Same JSON key as the plain Long id in SshConfigWithForeign, but here it is read as a nested
     * object.
     */
    @Expose
    @SerializedName(value = "identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName(value = "startup_snippet")
    private WithRecourseId mStartupSnippetId;

    public SshConfigFullData() {
        super();
    }

    public SshConfigFullData(Parcel in) {
        // The base fields come first in the parcel, so super must run before any field here is
        // read.
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // readValue returns null when null was written, so a missing identity or snippet survives
        // the round trip.
        mIdentityId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mStartupSnippetId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mLocalId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mIdentityId);
        dest.writeValue(mStartupSnippetId);
        // local id may be absent, so it is written as a nullable value
        dest.writeValue(mLocalId);
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Returns the "resource_uri" value.
     */
    public String getRecourseUri() {
        return mResourceUri;
    }

    public int getId() {
        return mId;
    }

    public WithRecourseId getIdentityId() {
        return mIdentityId;
    }

    public WithRecourseId getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public static final Parcelable.Creator<SshConfigFullData> CREATOR = new Parcelable.Creator<SshConfigFullData>() {
        @Override
        public SshConfigFullData createFromParcel(Parcel source) {
            return new SshConfigFullData(source);
        }

        @Override
        public SshConfigFullData[] newArray(int size) {
            return new SshConfigFullData[size];
        }
    };

    public Long getLocalId() {
        return mLocalId;
    }
}
