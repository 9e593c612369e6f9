/*
 * Holds an identity as returned by the sync API: the encrypted base strings plus server id,
 * resource URI, update time, visibility, an optional local id and the ssh key as a nested
 * WithRecourseId object rather than a bare id. Gson fills it through the no-arg constructor, and
 * parceling writes the added fields after the base strings in a fixed order that the Parcel
 * constructor reads back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class IdentityFullData extends IdentityWithoutForeign implements Parcelable {
    /**
     * Boxed so it stays null when the payload carries no "local_id".
     */
    @SerializedName("local_id")
    @Expose
    private Long mLocalId;
    @SerializedName("id")
    @Expose
    private int mId;
    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;
    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;
    /**
     * Unlike the bulk models, the key arrives as a nested object, which the Parcel constructor
     * restores by casting the result of readValue.
     */
    @SerializedName("ssh_key")
    @Expose
    private WithRecourseId mSshKeyId;
    @SerializedName("is_visible")
    @Expose
    private boolean mIsVisible;

    public IdentityFullData() {

    }

    public IdentityFullData(Parcel in) {
        // Reads id, URI, updated_at, the key, local id and visibility in writeToParcel's order.
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        mSshKeyId = (WithRecourseId) in.readValue(WithRecourseId.class.getClassLoader());
        mLocalId = (Long) in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
    }

    public static final Creator<IdentityFullData> CREATOR = new Creator<IdentityFullData>() {
        @Override
        public IdentityFullData createFromParcel(Parcel in) {
            return new IdentityFullData(in);
        }

        @Override
        public IdentityFullData[] newArray(int size) {
            return new IdentityFullData[size];
        }
    };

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
        // Key and local id use writeValue rather than typed writes, so a null in either survives
        // the round trip.
        dest.writeValue(mSshKeyId);
        dest.writeValue(mLocalId);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getRecourseUri() {
        return mResourceUri;
    }

    public int getId() {
        return mId;
    }

    public WithRecourseId getSshKeyId() {
        return mSshKeyId;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * May return null, whereas getId returns 0 when the payload had no "id".
     */
    public Long getLocalId() {
        return mLocalId;
    }

}
