/*
 * Carries an SSH key together with its server id and its resource URI. The constructor takes the
 * key fields from a database model, which turns nulls into "", and builds the URI from the server
 * id. It also round-trips through a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyChangePasswordModel extends SshKey {

    private final static String URI_RESOURCE = "/api/v2/terminal/ssh_key/";

    @Expose
    @SerializedName(value = "id")
    private long mIdOnServer;

    @Expose
    @SerializedName(value = "resource_uri")
    private String mResourceUri;

    public SshKeyChangePasswordModel(SshKeyDBModel sshKeyDBModel, long idOnServer) {
        super(sshKeyDBModel);
        this.mIdOnServer = idOnServer;
        // The URI is built once here from the id, so it does not follow any later change to the
        // id.
        this.mResourceUri = createResourceUri();
    }

    private String createResourceUri() {
        // Adds the id and a trailing slash to the fixed path, for example id 42 gives
        // "/api/v2/terminal/ssh_key/42/".
        return String.format("%s%s/", URI_RESOURCE, mIdOnServer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The SshKey strings come first, then the URI and then the id; the Parcel constructor
        // reads them back in that order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mResourceUri);
        dest.writeLong(this.mIdOnServer);
    }

    protected SshKeyChangePasswordModel(Parcel in) {
        super(in);
        this.mResourceUri = in.readString();
        this.mIdOnServer = in.readLong();
    }

    public static final Parcelable.Creator<SshKeyChangePasswordModel> CREATOR = new Parcelable.Creator<SshKeyChangePasswordModel>() {
        @Override
        public SshKeyChangePasswordModel createFromParcel(Parcel source) {
            return new SshKeyChangePasswordModel(source);
        }

        @Override
        public SshKeyChangePasswordModel[] newArray(int size) {
            return new SshKeyChangePasswordModel[size];
        }
    };
}
