/*
 * Holds a reference to a server-side record as an integer id plus a resource URI, which Gson fills
 * from the "id" and "resource_uri" JSON keys and which Android can pass between components as a
 * Parcelable; the merge services shown read only the id, using it to find the matching local row.
 */
package com.server.auditor.ssh.client.synchronization.api.submodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WithRecourseId implements Parcelable {

    @Expose
    @SerializedName("id")
    protected int mId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    public WithRecourseId() {

    }

    public WithRecourseId(int id, String resourceUri) {
        mId = id;
        mResourceUri = resourceUri;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, int first and then string;
     * changing one order without the other misreads the parcel.
     */
    public WithRecourseId(Parcel in) {
        mId = in.readInt();
        mResourceUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mResourceUri);
    }

    public static final Creator<WithRecourseId> CREATOR = new Creator<WithRecourseId>() {
        @Override
        public WithRecourseId createFromParcel(Parcel in) {
            return new WithRecourseId(in);
        }

        @Override
        public WithRecourseId[] newArray(int size) {
            return new WithRecourseId[size];
        }
    };

    public int getId() {
        return mId;
    }

    public String getResourceUri() {
        return mResourceUri;
    }
}
