/*
 * Holds a host in the shape of a full server record: server id, resource URI, update time, a local
 * id, and the SSH config, Telnet config and group each as a nested WithRecourseId object rather
 * than a plain id. The annotated fields map to the JSON names shown, and the getters hand them to
 * the code that reads the record. The only declared constructor reads a Parcel, restoring the
 * fields in the order writeToParcel wrote them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class HostFullData extends HostWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("resource_uri")
    private String mRecourseUri;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * A boxed Long, so an absent local_id stays null; writeValue and readValue carry that null
     * through a parcel round trip.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    /**
     * Unlike the Long ids in HostWithForeign or the id-or-path values in HostBulk, each reference
     * here is a whole object.
     */
    @Expose
    @SerializedName("ssh_config")
    private WithRecourseId mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private WithRecourseId mTelnetConfigId;

    @Expose
    @SerializedName("group")
    private WithRecourseId mGroupId;

    /**
     * The read order must mirror writeToParcel exactly: base fields, id, URI, updated_at, local id, then the
     * three references.
     */
    public HostFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mRecourseUri = in.readString();
        mUpdatedAt = in.readString();
        mLocalId = (Long) in.readValue(Long.class.getClassLoader());
        mSshConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mTelnetConfigId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mGroupId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // mId is an int and uses writeInt, while the fields that may be null use writeValue, which
        // records a type tag so that null comes back as null.
        dest.writeInt(mId);
        dest.writeString(mRecourseUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mLocalId);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mGroupId);
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getRecourseUri() {
        return mRecourseUri;
    }

    public int getId() {
        return mId;
    }

    public WithRecourseId getSshConfig() {
        return mSshConfigId;
    }

    public WithRecourseId getTelnetConfig() {
        return mTelnetConfigId;
    }

    public WithRecourseId getGroup() {
        return mGroupId;
    }

    /**
     * Returns null when the record had no local_id.
     */
    public Long getLocalId() {
        return mLocalId;
    }

    public static final Parcelable.Creator<HostFullData> CREATOR = new Parcelable.Creator<HostFullData>() {
        @Override
        public HostFullData createFromParcel(Parcel source) {
            return new HostFullData(source);
        }

        @Override
        public HostFullData[] newArray(int size) {
            return new HostFullData[size];
        }
    };
}
