package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;

/**
 * Host payload for bulk sync. The three foreign keys are typed Object because each holds either a
 * Long id or a "<name>_set/<id>" String path, depending on whether the referenced item is found
 * locally.
 */
public class HostBulk extends HostWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("ssh_config")
    private Object mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Object mTelnetConfigId;

    @Expose
    @SerializedName("group")
    private Object mGroupId;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    /**
     * Any of the three foreign ids may be null. A null id is left as null and skips the local
     * lookup.
     */
    public HostBulk(String address, String label, String osName, String icon, Long sshConfigId,
                    Long telnetConfigId, Long groupId, String updatedAt, String interactionDate) {
        super(address, label, osName, icon, interactionDate);
        mGroupId = groupId;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mUpdatedAt = updatedAt;
        // Ids without a locally stored item are sent as a set path instead of a plain id
        if (groupId != null && AdapterRegistry.getInstance().getGroupDBAdapter().getItemByRemoteId(groupId) == null) {
            // For example, group id 42 with no local group stored under that remote id becomes
            // "group_set/42".
            mGroupId = String.format("%s/%s", "group_set", mGroupId);
        }
        if (sshConfigId != null && AdapterRegistry.getInstance().getSshConfigDBAdapter().getItemByRemoteId(sshConfigId) == null) {
            mSshConfigId = String.format("%s/%s", "sshconfig_set", mSshConfigId);
        }
        if (telnetConfigId != null && AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByRemoteId(telnetConfigId) == null) {
            mTelnetConfigId = String.format("%s/%s", "telnetconfig_set", mTelnetConfigId);
        }
    }

    /**
     * The base host fields are read first, in the order the base writeToParcel wrote them,
     * followed by the foreign ids and update time.
     */
    public HostBulk(Parcel in) {
        super(in);
        mSshConfigId = in.readValue(HostBulk.class.getClassLoader());
        mTelnetConfigId = in.readValue(HostBulk.class.getClassLoader());
        mGroupId = in.readValue(HostBulk.class.getClassLoader());
        mUpdatedAt = in.readString();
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
        dest.writeValue(mGroupId);
        dest.writeString(mUpdatedAt);
    }

    public static final Parcelable.Creator<HostBulk> CREATOR = new Parcelable.Creator<HostBulk>() {
        @Override
        public HostBulk createFromParcel(Parcel source) {
            return new HostBulk(source);
        }

        @Override
        public HostBulk[] newArray(int size) {
            return new HostBulk[size];
        }
    };
}
