/*
 * Tag sync model, used both as Gson JSON (label, updated_at) and as a Parcelable. The parcel
 * constructor reads the two strings in the same order that writeToParcel writes them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * Sync model of a tag: its label and update time.
 */
public class Tag implements Parcelable {

    @Expose
    @SerializedName("label")
    private String mLabel;

    /**
     * Protected, unlike the label, so subclasses can read the update time directly.
     */
    @Expose
    @SerializedName("updated_at")
    protected String mUpdatedAt;

    public Tag() {
    }

    public Tag(String title, String updatedAt) {
        mLabel = title;
        mUpdatedAt = updatedAt;
    }

    /**
     * Copies the row's title into the label; no id is carried, so the tag is matched by the
     * enclosing bulk structure, not by this object.
     */
    public Tag(TagDBModel tagDBModel) {
        this(tagDBModel.getTitle(), tagDBModel.getUpdatedAtTime());
    }

    /**
     * The read order must stay label first, then update time, mirroring writeToParcel; a swap
     * would silently exchange the two values.
     */
    public Tag(Parcel in) {
        mLabel = in.readString();
        mUpdatedAt = in.readString();
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mUpdatedAt);
    }

    /**
     * Required by Parcelable; unparcelling goes through Tag(Parcel).
     */
    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
