/*
 * Describes a group by its server id for a password change: the label from the super class, the
 * server id, and a resource URI derived from that id. The model is sent as Gson JSON and also
 * passes through parcels.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupChangePasswordModel extends GroupWithoutForeign{
    private static final String URI_RESOURCE = "/api/v3/terminal/group/";

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;
    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public GroupChangePasswordModel() {
    }

    public GroupChangePasswordModel(Parcel in) {
        // Reads the URI and then the id, the same order writeToParcel writes them after the label.
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
    }

    public GroupChangePasswordModel(String label, long idOnServer) {
        super(label);

        // The URI is URI_RESOURCE followed by the id and a closing slash, so id 42 gives a path
        // ending in "group/42/".
        mResourceUri = String.format("%s%s/", URI_RESOURCE, idOnServer);
        mIdOnServer = idOnServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mResourceUri);
        dest.writeLong(mIdOnServer);
    }

    public static final Parcelable.Creator<GroupChangePasswordModel> CREATOR = new Parcelable.Creator<GroupChangePasswordModel>() {
        @Override
        public GroupChangePasswordModel createFromParcel(Parcel in) {
            return new GroupChangePasswordModel(in);
        }

        @Override
        public GroupChangePasswordModel[] newArray(int size) {
            return new GroupChangePasswordModel[size];
        }
    };
}
