/*
 * SSH config payload addressed to an existing server record, carrying the base settings plus
 * server id and resource URI but no identity or snippet link. The value constructor derives the
 * URI from the id, and the no-argument one leaves the URI null and the id 0. The parcel layout is
 * the base settings, then the URI, then the id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshConfigChangePasswordModel extends SshConfigWithoutForeign{

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;
    @SerializedName("id")
    @Expose
    private long mIdOnServer;

    /**
     * Example: id 5 gives "/api/v2/terminal/ssh/config/5/".
     */
    private static final String URI_RESOURCE = "/api/v2/terminal/ssh/config/";

    public SshConfigChangePasswordModel(){
    }

    /**
     * Must mirror writeToParcel: base fields, then URI, then id.
     */
    public SshConfigChangePasswordModel(Parcel in){
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
    }

    /**
     * Unlike the bulk constructors, this one takes charset before isCursorBlink and passes them to
     * the superclass in that same order.
     */
    public SshConfigChangePasswordModel(String colorScheme, Integer port, Integer fontSize,
                                        Boolean isStrictCheckHostKey, Boolean isUseSshKey,
                                        Integer timeout, Boolean isPortForwarding,
                                        Integer keepAlivePackages, String charset, Boolean isCursorBlink, long idOnServer){
        super(colorScheme, port, fontSize, isStrictCheckHostKey, isUseSshKey,
                timeout, isPortForwarding, keepAlivePackages, charset, isCursorBlink);
        this.mResourceUri = URI_RESOURCE + Long.toString(idOnServer) + "/";
        this.mIdOnServer = idOnServer;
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

    public static final Creator<SshConfigChangePasswordModel> CREATOR = new Creator<SshConfigChangePasswordModel>() {
        @Override
        public SshConfigChangePasswordModel createFromParcel(Parcel in) {
            return new SshConfigChangePasswordModel(in);
        }

        @Override
        public SshConfigChangePasswordModel[] newArray(int size) {
            return new SshConfigChangePasswordModel[size];
        }
    };
}
