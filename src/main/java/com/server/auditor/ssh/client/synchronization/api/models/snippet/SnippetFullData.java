/*
 * Snippet as returned in full, with server id, resource URI, update time and an optional local id,
 * each bound to its JSON key. It round-trips through a Parcel with the base fields first and the
 * four extra fields in a fixed order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SnippetFullData extends Snippet implements Parcelable {

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;
    /**
     * An int here, while the bulk models carry their ids as Long.
     */
    @SerializedName("id")
    @Expose
    private int mId;
    @SerializedName("updated_at")
    @Expose
    private String mUpdatedAt;
    @SerializedName("local_id")
    @Expose
    private Long mLocalId;

    public SnippetFullData(){}

    /**
     * After the base fields, the order is id, URI, update time, local id. writeToParcel uses the
     * same order.
     */
    public SnippetFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        mUpdatedAt = in.readString();
        // readValue pairs with writeValue, which records a type tag, so a null local id survives
        // the round trip where readLong could not represent it.
        mLocalId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mLocalId);
    }

    public static final Creator<SnippetFullData> CREATOR = new Creator<SnippetFullData>() {
        @Override
        public SnippetFullData createFromParcel(Parcel in) {
            return new SnippetFullData(in);
        }

        @Override
        public SnippetFullData[] newArray(int size) {
            return new SnippetFullData[size];
        }
    };

    public int getId() {
        return mId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the same field as getUpdatedAt; the two accessors are interchangeable.
     */
    public String getUpdatedTime() {
        return mUpdatedAt;
    }

    public Long getLocalId() {
        return mLocalId;
    }
}
