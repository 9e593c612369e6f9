/*
 * Abstract base for the port-forwarding rule models, holding the fields every rule shares: type,
 * bound address, local port, remote port and host. Every subclass in this package calls super
 * first in its parcel constructor and in writeToParcel, then adds its own fields, so these five
 * always lead the parcel. The RuleDBModel constructor copies the fields straight from a database
 * row.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public abstract class RuleWithoutForeign implements Parcelable {

    /**
     * Labels for the dynamic, local and remote rule types.
     */
    public static final String DYNAMIC = "Dynamic Rule";
    public static final String LOCAL = "Local Rule";
    public static final String REMOTE = "Remote Rule";

    @Expose
    @SerializedName("pf_type")
    public String mType;
    /**
     * Integer rather than int so that a port can be null; the parcel code keeps that null through
     * writeValue and readValue.
     */
    @Expose
    @SerializedName("local_port")
    private Integer mLocalPort;
    @Expose
    @Encrypted
    @SerializedName("hostname")
    public String mHost;
    @Expose
    @SerializedName("remote_port")
    private Integer mRemotePort;
    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;

    public RuleWithoutForeign(String type, String bountAddress,
                              Integer localPort, Integer remotePort,
                              String host) {
        this.mType = type;
        this.mBoundAddress = bountAddress;
        this.mLocalPort = localPort;
        this.mRemotePort = remotePort;
        this.mHost = host;
    }

    public RuleWithoutForeign(){

    }

    /**
     * Copies the five fields directly from the model, so nulls in the model stay null; a null
     * model throws NullPointerException.
     */
    public RuleWithoutForeign(RuleDBModel data) {
        this.mType = data.getType();
        this.mBoundAddress = data.getBoundAddress();
        this.mLocalPort = data.getLocalPort();
        this.mRemotePort = data.getRemotePort();
        this.mHost = data.getHost();
    }

    protected RuleWithoutForeign(Parcel in) {
        this.mType = in.readString();
        // The order type, local port, host, remote port, bound address must mirror writeToParcel;
        // the ports go through readValue so that null is restored.
        this.mLocalPort = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mHost = in.readString();
        this.mRemotePort = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mBoundAddress = in.readString();
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setLocalPort(Integer localPort) {
        this.mLocalPort = localPort;
    }

    public void setRemotePort(Integer remotePort) {
        this.mRemotePort = remotePort;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public Integer getLocalPort() {
        return mLocalPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public String getHost() {
        return mHost;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        this.mBoundAddress = boundAddress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclass fields follow these five, so changing this order or count breaks every
        // subclass's parcel constructor.
        dest.writeString(mType);
        dest.writeValue(mLocalPort);
        dest.writeString(mHost);
        dest.writeValue(mRemotePort);
        dest.writeString(mBoundAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
