/*
 * Represents a plain pair of host id and tag id as primitive longs, under the JSON keys "host" and
 * "tags". Unlike TagHostBulk, it does no lookup or reference building. The host id is parcelled
 * before the tag id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TagHostWithForeign implements Parcelable {
    @Expose
    @SerializedName("host")
    public long mHostId;

    @Expose
    @SerializedName("tags")
    public long mTagId;

    public TagHostWithForeign() {
    }

    /**
     * The constructor takes the tag id first, but the fields and the parcel store the host id
     * first.
     */
    public TagHostWithForeign(long tagId, long hostId) {
        mHostId = hostId;
        mTagId = tagId;
    }

    protected TagHostWithForeign(Parcel in) {
        mHostId = in.readLong();
        mTagId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the host id and then the tag id, so this write order must
        // match it.
        dest.writeLong(mHostId);
        dest.writeLong(mTagId);
    }

    public static final Creator<TagHostWithForeign> CREATOR = new Creator<TagHostWithForeign>() {
        @Override
        public TagHostWithForeign createFromParcel(Parcel in) {
            return new TagHostWithForeign(in);
        }

        @Override
        public TagHostWithForeign[] newArray(int size) {
            return new TagHostWithForeign[size];
        }
    };
}
