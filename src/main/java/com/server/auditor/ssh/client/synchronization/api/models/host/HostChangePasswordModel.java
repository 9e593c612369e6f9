/*
 * Carries a host's base fields together with its server id and the matching resource URI,
 * serialized as "id" and "resource_uri". The main constructor derives the URI from the id, while
 * the no-argument constructor leaves the URI null and the id 0. Parcelling writes the base fields,
 * then the URI, then the id, and the Parcel constructor reads them back in that order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostChangePasswordModel extends HostWithoutForeign {

    private static final String URI_RESOURCE = "/api/v3/terminal/host/";

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    public HostChangePasswordModel(String address, String label, String osName, String icon,
                                   long idOnServer, String interactionDate) {
        super(address, label, osName, icon, interactionDate);
        String id = Long.toString(idOnServer);
        // For example, id 7 gives "/api/v3/terminal/host/7/", with the trailing slash as part of
        // the URI.
        mResourceUri = URI_RESOURCE.concat(id).concat("/");
        mIdOnServer = idOnServer;
    }

    public HostChangePasswordModel() {
        super();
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

    public HostChangePasswordModel(Parcel in) {
        // The reads must follow writeToParcel: base fields, then the URI, then the id.
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
    }

    public static final Parcelable.Creator<HostChangePasswordModel> CREATOR = new Parcelable.Creator<HostChangePasswordModel>() {
        @Override
        public HostChangePasswordModel createFromParcel(Parcel source) {
            return new HostChangePasswordModel(source);
        }

        @Override
        public HostChangePasswordModel[] newArray(int size) {
            return new HostChangePasswordModel[size];
        }
    };
}
