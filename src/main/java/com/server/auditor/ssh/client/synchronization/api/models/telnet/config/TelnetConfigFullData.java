/*
 * Holds a telnet config in its full server form: server id, resource URI, update time, identity
 * reference and, when present, the local id. Instances come from the no-argument constructor with
 * fields set by JSON mapping, and callers read them through the getters. The Parcel constructor
 * and writeToParcel carry these fields after the base fields in one fixed order, so a change to
 * either side must be mirrored in the other.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class TelnetConfigFullData extends TelnetConfigWithoutForeign implements Parcelable {

    /**
     * A primitive int, so when "id" is absent the field keeps its default of 0 rather than null.
     */
    @Expose
    @SerializedName(value = "id")
    private int mId;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName(value = "updated_at")
    private String mUpdatedAt;

    /**
     * Holds the nested identity object from the response, not a bare number as in the bulk models.
     */
    @Expose
    @SerializedName(value = "identity")
    private WithRecourseId mIdentityId;

    @Expose
    @SerializedName(value = "local_id")
    private Long mLocalId;

    public TelnetConfigFullData() {
    }

    /**
     * Reads in the order writeToParcel writes: base fields, then id, URI, update time, identity
     * and local id.
     */
    public TelnetConfigFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        mIdentityId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        // readValue restores a null mLocalId when none was written.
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
        // writeValue keeps mLocalId null when the response had no "local_id".
        dest.writeValue(mLocalId);
    }

    public static final Creator<TelnetConfigFullData> CREATOR = new Creator<TelnetConfigFullData>() {
        @Override
        public TelnetConfigFullData createFromParcel(Parcel in) {
            return new TelnetConfigFullData(in);
        }

        @Override
        public TelnetConfigFullData[] newArray(int size) {
            return new TelnetConfigFullData[size];
        }
    };

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() { return mLocalId;}

    public WithRecourseId getIdentityId() {return mIdentityId;}
}
