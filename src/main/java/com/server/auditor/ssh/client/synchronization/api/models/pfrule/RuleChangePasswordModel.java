/*
 * Describes a port-forwarding rule that is already on the server, made of the base rule fields,
 * its server id and a resource URI built from that id. Both value constructors assign the id
 * before building the URI. The parcel form stores the URI and the id after the base fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class RuleChangePasswordModel extends RuleWithoutForeign {

    public static final Creator<RuleChangePasswordModel> CREATOR = new Creator<RuleChangePasswordModel>() {
        @Override
        public RuleChangePasswordModel createFromParcel(Parcel source) {
            return new RuleChangePasswordModel(source);
        }

        @Override
        public RuleChangePasswordModel[] newArray(int size) {
            return new RuleChangePasswordModel[size];
        }
    };

    /**
     * Prefix joined with the server id to form the resource URI.
     */
    private static final String URI_RESOURCE = "/api/v3/terminal/pf_rule/";

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;
    @Expose
    @SerializedName("id")
    private long mIdOnServer;

    /**
     * Leaves the id at 0 and the URI null; nothing here derives the URI later.
     */
    public RuleChangePasswordModel() {
    }

    public RuleChangePasswordModel(String type, String boundAddress, int localPort, int remotePort, String host, int idOnServer){
        super(type, boundAddress, localPort, remotePort, host);
        mIdOnServer = idOnServer;
        // createResourceUri reads mIdOnServer, so the id must be assigned first; with the opposite
        // order the URI would end in "0/".
        mResourceUri = createResourceUri();
    }

    public RuleChangePasswordModel(RuleDBModel data, long idOnServer) {
        super(data);
        mIdOnServer = idOnServer;
        mResourceUri = createResourceUri();
    }

    public RuleChangePasswordModel(Parcel in) {
        super(in);
        // Reads the URI and then the id, matching the order in writeToParcel; the URI is read back
        // as stored, not rebuilt.
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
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

    private String createResourceUri(){
        // Example: server id 42 gives "/api/v3/terminal/pf_rule/42/".
        return String.format("%s%s/", URI_RESOURCE, mIdOnServer);
    }
}
