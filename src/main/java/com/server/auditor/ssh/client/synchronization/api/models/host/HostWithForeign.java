/*
 * Host model whose SSH config, Telnet config and group references are plain Long ids, sent under
 * ssh_config, telnet_config and group with no conversion to set paths. Parcelling appends the
 * three ids after the base fields in the order ssh, telnet, group, and the Parcel constructor
 * reads them back in that order. Any of the three may be null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HostWithForeign extends HostWithoutForeign {

    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Long mTelnetConfigId;

    @Expose
    @SerializedName("group")
    private Long mGroupId;

    public HostWithForeign(String address, String label, String osName, String icon,
                           Long sshConfigId, Long telnetConfigId, Long groupId, String interactionDate) {
        super(address, label, osName, icon, interactionDate);
        mGroupId = groupId;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
    }

    public HostWithForeign(Parcel in) {
        super(in);
        // readValue returns null for an id that was written as null, so a host with no group or
        // config keeps that null after a round trip.
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mGroupId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order ssh, telnet, group must stay the same as the reads in the Parcel
        // constructor.
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mGroupId);
    }

    public static final Parcelable.Creator<HostWithForeign> CREATOR = new Parcelable.Creator<HostWithForeign>() {
        @Override
        public HostWithForeign createFromParcel(Parcel source) {
            return new HostWithForeign(source);
        }

        @Override
        public HostWithForeign[] newArray(int size) {
            return new HostWithForeign[size];
        }
    };
}
