/*
 * Represents a group whose three foreign keys are plain Long ids, unlike GroupBulk, where a key
 * can also be a reference string. Gson maps them to the same JSON keys, and the parcel form
 * appends them after the label.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupWithForeign extends GroupWithoutForeign {
    @Expose
    @SerializedName("ssh_config")
    private Long mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Long mTelnetConfigId;

    @Expose
    @SerializedName("parent_group")
    private Long mParentGroupId;

    public GroupWithForeign() {
    }

    /**
     * Any of the three ids may be null to mean no such link; they are stored as given, with no
     * lookup.
     */
    public GroupWithForeign(String label, Long sshConfigId, Long telnetConfigId, Long parentGroupId) {
        super(label);
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mParentGroupId = parentGroupId;
    }

    public GroupWithForeign(Parcel in) {
        super(in);
        // writeValue and readValue keep nulls, and the reads must follow the write order: ssh
        // config, telnet config, then parent group.
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mTelnetConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mParentGroupId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mSshConfigId);
        dest.writeValue(mTelnetConfigId);
        dest.writeValue(mParentGroupId);
    }

    public static final Parcelable.Creator<GroupWithForeign> CREATOR
            = new Parcelable.Creator<GroupWithForeign>() {


        @Override
        public GroupWithForeign createFromParcel(Parcel in) {
            return new GroupWithForeign(in);
        }

        @Override
        public GroupWithForeign[] newArray(int size) {
            return new GroupWithForeign[size];
        }
    };

    /**
     * Each getter returns null when the matching link was not set.
     */
    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }
}
