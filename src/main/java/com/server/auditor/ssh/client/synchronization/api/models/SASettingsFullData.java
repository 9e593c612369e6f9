/*
 * Extends SASettings with the "created_at" and "updated_at" strings and appends them to the
 * parent's Parcel data. The parent's scheme and flags come first, then created, then updated.
 * Within this class, only the Parcel constructor assigns the two timestamps.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SASettingsFullData extends SASettings implements Parcelable {

    /**
     * This class declares its own CREATOR so that unparceling builds a SASettingsFullData,
     * timestamps included, instead of a plain SASettings.
     */
    public static final Parcelable.Creator<SASettingsFullData> CREATOR =
            new Creator<SASettingsFullData>() {

                @Override
                public SASettingsFullData createFromParcel(final Parcel source) {
                    return new SASettingsFullData(source);
                }

                @Override
                public SASettingsFullData[] newArray(final int size) {
                    return new SASettingsFullData[size];
                }
            };

    /**
     * Both timestamps are kept as raw strings and are never parsed here.
     */
    @Expose
    @SerializedName("created_at")
    protected String mCreatedAt;

    @Expose
    @SerializedName("updated_at")
    protected String mUpdatedAt;

    /**
     * Reads no preferences; all parent fields and both timestamps start empty.
     */
    public SASettingsFullData() {
        super();
    }

    /**
     * The super call consumes the scheme and the flag array first, matching writeToParcel.
     */
    public SASettingsFullData(final Parcel source) {
        super(source);
        mCreatedAt = source.readString();
        mUpdatedAt = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }
}
