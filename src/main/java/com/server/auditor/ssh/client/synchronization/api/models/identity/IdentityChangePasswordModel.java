/*
 * Carries an identity's username, label and password together with its server id and the resource
 * URI derived from that id, and parcels them with the base strings first, then the URI, then the
 * id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityChangePasswordModel extends IdentityWithoutForeign {
    private static final String URI_RESOURCE = "/api/v3/terminal/identity/";

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;
    @SerializedName("id")
    @Expose
    private long mIdOnServer;

    /**
     * Left empty so Gson can create an instance and fill the exposed fields itself.
     */
    public IdentityChangePasswordModel() {

    }

    public IdentityChangePasswordModel(String username, String label, String password, long idOnServer) {
        super(username, label, password);

        // Builds the resource path from the server id, e.g. id 42 gives
        // "/api/v3/terminal/identity/42/".
        mResourceUri = String.format("%s%s/", URI_RESOURCE, idOnServer);
        mIdOnServer = idOnServer;
    }

    public IdentityChangePasswordModel(Parcel in) {
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
    }

    public static final Creator<IdentityChangePasswordModel> CREATOR = new Creator<IdentityChangePasswordModel>() {
        @Override
        public IdentityChangePasswordModel createFromParcel(Parcel in) {
            return new IdentityChangePasswordModel(in);
        }

        @Override
        public IdentityChangePasswordModel[] newArray(int size) {
            return new IdentityChangePasswordModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base strings, then URI, then id: the Parcel constructor reads them back in exactly this
        // order.
        super.writeToParcel(dest, flags);
        dest.writeString(mResourceUri);
        dest.writeLong(mIdOnServer);
    }
}
