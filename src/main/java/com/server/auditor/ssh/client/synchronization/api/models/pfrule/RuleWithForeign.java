/*
 * Models a port-forwarding rule together with the server id of its host, serialized as "server".
 * Constructors accept the ports as Integers or as strings, or build the rule from a database rule
 * and its host after checking that the two belong together. The parcel form appends the host id
 * after the base fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class RuleWithForeign extends RuleWithoutForeign {

    public static final Creator<RuleWithForeign> CREATOR = new Creator<RuleWithForeign>() {
        @Override
        public RuleWithForeign createFromParcel(Parcel source) {
            return new RuleWithForeign(source);
        }

        @Override
        public RuleWithForeign[] newArray(int size) {
            return new RuleWithForeign[size];
        }
    };

    /**
     * Holds the host's id on the server; the RuleDBModel constructor fills it from
     * HostDBModel.getIdOnServer.
     */
    @Expose
    @SerializedName("server")
    private long mHostId;

    /**
     * Leaves the host id at 0 and every base field null.
     */
    public RuleWithForeign() {
    }

    public RuleWithForeign(String type, String bountAddress,
                           Integer localPort, Integer remotePort,
                           String host, long hostId) {
        super(type, bountAddress, localPort, remotePort, host);
        mHostId = hostId;
    }

    public RuleWithForeign(String type, String bountAddress,
                           String localPort, String remotePort,
                           String host, long hostId) {
        // Integer.valueOf throws NumberFormatException when a port string is null or not a decimal
        // integer, so no object is built.
        this(type, bountAddress, Integer.valueOf(localPort), Integer.valueOf(remotePort), host, hostId);
    }

    public RuleWithForeign(String type, String bountAddress,
                           Integer localPort, Integer remotePort,
                           String host) {
        // Uses host id 0 when no host is given.
        this(type, bountAddress, localPort, remotePort, host, 0L);
    }

    public RuleWithForeign(RuleDBModel data, HostDBModel host) {
        // Starts with empty strings for type, bound address and host, then replaces each one only
        // when the database value is non-null, so a null field ends up as "" rather than null.
        this("", "", data.getLocalPort(), data.getRemotePort(), "", host.getIdOnServer());
        // The rule must belong to the given host: its host id has to match the host's local
        // database id, otherwise the constructor throws IllegalArgumentException.
        if (data.getHostId() != host.getIdInDatabase()){
            throw new IllegalArgumentException("uri id in rule not the same as connection id");
        }
        if (data.getType() != null){
            super.setType(data.getType());
        }
        if (data.getHost() != null){
            super.setHost(data.getHost());
        }
        if (data.getBoundAddress() != null){
            super.setBoundAddress(data.getBoundAddress());
        }
    }

    protected RuleWithForeign(Parcel in) {
        super(in);
        // Read after the base fields, in the same order writeToParcel writes them.
        mHostId = in.readLong();
    }

    public long getHostId() {
        return mHostId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mHostId);
    }
}
