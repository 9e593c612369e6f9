/*
 * Represents a tag with its server id, optional local id and resource URI, all mapped to JSON keys
 * by Gson. It parcels the Tag fields and then its own fields. getUpdatedAt turns the stored RFC
 * 3339 update time into a local-time display string.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TagFullData extends Tag implements Parcelable {
    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * This is a boxed Long that can be null. It is written with writeValue and read with
     * readValue, which carry the null through the parcel.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    public TagFullData() {
    }

    public TagFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourceUri = in.readString();
        // Reading follows the write order: Tag fields, then id, URI, mUpdatedAt and the local id.
        mUpdatedAt = in.readString();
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
        dest.writeValue(mLocalId);
    }

    public static final Creator<TagFullData> CREATOR = new Creator<TagFullData>() {
        @Override
        public TagFullData createFromParcel(Parcel in) {
            return new TagFullData(in);
        }

        @Override
        public TagFullData[] newArray(int size) {
            return new TagFullData[size];
        }
    };

    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    /**
     * Parses mUpdatedAt as RFC 3339 into a UTC Time, moves it to the device's current timezone,
     * and formats it as year-month-day hour:minute:second. Example: an update at 10:00:00 UTC on a
     * device at UTC+2 produces 12:00:00 in the time part.
     */
    public String getUpdatedAt() {
        Time t = new Time("UTC+0:00");
        t.parse3339(mUpdatedAt);
        t.switchTimezone(Time.getCurrentTimezone());
        return t.format("%Y-%m-%d %H:%M:%S");
    }
}
