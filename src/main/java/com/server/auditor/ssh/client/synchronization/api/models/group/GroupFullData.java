/*
 * Holds a full group record with both ids, the resource URI, the update time and three links as
 * WithRecourseId values. Gson maps these fields from their JSON keys, and the record is also
 * written to and read from Android parcels. It exposes getters only and has no setters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class GroupFullData extends GroupWithoutForeign implements Parcelable {
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;
    /**
     * The server id is a primitive int, so a missing "id" leaves 0 rather than null, while the
     * local id is a nullable Long.
     */
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfigId;

    @Expose
    @SerializedName("parent_group")
    private WithRecourseId mParentGroupId;

    public GroupFullData() {
    }

    /**
     * mLocalId is read last, after the three references, as writeToParcel writes it.
     */
    public GroupFullData(Parcel in) {
        super(in);

        // Each field is read in the exact order writeToParcel writes it, starting after the label
        // that the super constructor reads. A new field must be added at the same position in both
        // methods.
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // readValue returns whatever writeValue stored, including null, and the cast accepts a
        // WithRecourseId or null.
        mSshConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mTelnetConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mParentGroupId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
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
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mParentGroupId);
        // Using writeValue rather than writeLong lets a null local id survive the round trip.
        dest.writeValue(mLocalId);
    }

    public static final Parcelable.Creator<GroupFullData> CREATOR
            = new Parcelable.Creator<GroupFullData>() {


        @Override
        public GroupFullData createFromParcel(Parcel in) {
            return new GroupFullData(in);
        }

        @Override
        public GroupFullData[] newArray(int size) {
            return new GroupFullData[size];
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

    public WithRecourseId getSshConfigId() {
        return mSshConfigId;
    }

    public WithRecourseId getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public WithRecourseId getParentGroupId() {
        return mParentGroupId;
    }

    public Long getLocalId() {
        return mLocalId;
    }
}
