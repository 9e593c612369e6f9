/*
 * Holds a port-forwarding rule as the server returns it: the base rule fields plus a host
 * reference, server id, resource URI, creation and update times, and an optional local id. The
 * getters expose these fields and there are no setters, so only Gson-style field filling or the
 * parcel constructor set them. The parcel layout follows the base fields with this class's six
 * fields in a fixed order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class RuleFullData extends RuleWithoutForeign implements Parcelable {

    public static final Creator<RuleFullData> CREATOR = new Creator<RuleFullData>() {
        @Override
        public RuleFullData createFromParcel(Parcel source) {
            return new RuleFullData(source);
        }

        @Override
        public RuleFullData[] newArray(int size) {
            return new RuleFullData[size];
        }
    };

    /**
     * The host arrives as a WithRecourseId object rather than a bare number.
     */
    @Expose
    @SerializedName("host")
    private WithRecourseId mHostId;
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("resource_uri")
    private String mResourseUri;
    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;
    /**
     * A Long so that it can be absent; writeValue and readValue carry null through the parcel,
     * which writeLong could not.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    /**
     * Leaves every field at its default (null, or 0 for the id).
     */
    public RuleFullData() {
    }

    /**
     * Order must mirror writeToParcel: base fields, host, id, URI, created, updated, local id.
     */
    public RuleFullData(Parcel in) {
        super(in);
        // readValue restores null as well as a WithRecourseId, so a rule without a host survives
        // the round trip.
        mHostId = (WithRecourseId)in.readValue(WithRecourseId.class.getClassLoader());
        mId = in.readInt();
        mResourseUri = in.readString();
        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
        // The cast matches the Long written by writeValue; a null written there comes back as
        // null.
        mLocalId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public WithRecourseId getHostId() {
        return mHostId;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getResourseUri() {
        return mResourseUri;
    }

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mHostId);
        dest.writeInt(mId);
        dest.writeString(mResourseUri);
        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mLocalId);
    }
}
