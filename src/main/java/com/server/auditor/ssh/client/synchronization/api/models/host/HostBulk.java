package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

/**
 * Host payload for bulk sync. The three foreign keys are typed Object because each holds either a
 * Long server id or a "<name>_set/<local id>" String path, depending on whether the referenced
 * item has a server id yet.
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
     * The three foreign ids are local ids, and any of them may be null. A null id is left as null
     * and skips the local lookup.
     */
    public HostBulk(String address, String label, String osName, String icon, Long sshConfigId,
                    Long telnetConfigId, Long groupId, String updatedAt, String interactionDate) {
        super(address, label, osName, icon, interactionDate);
        mGroupId = groupId;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        mUpdatedAt = updatedAt;
        // The ids are local ids: items without a server id yet are sent as a set path, the others as
        // their server id
        if (groupId != null) {
            GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(groupId);
            if (group == null || group.getIdOnServer() == -1) {
                // For example, local group id 42 of a group not yet on the server becomes
                // "group_set/42".
                mGroupId = String.format("%s/%s", "group_set", groupId);
            } else {
                mGroupId = group.getIdOnServer();
            }
        }
        if (sshConfigId != null) {
            SshRemoteConfigDBModel sshConfig = AdapterRegistry.getInstance().getSshConfigDBAdapter().getItemByLocalId(sshConfigId);
            if (sshConfig == null || sshConfig.getIdOnServer() == -1) {
                mSshConfigId = String.format("%s/%s", "sshconfig_set", sshConfigId);
            } else {
                mSshConfigId = sshConfig.getIdOnServer();
            }
        }
        if (telnetConfigId != null) {
            TelnetRemoteConfigDBModel telnetConfig = AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId);
            if (telnetConfig == null || telnetConfig.getIdOnServer() == -1) {
                mTelnetConfigId = String.format("%s/%s", "telnetconfig_set", telnetConfigId);
            } else {
                mTelnetConfigId = telnetConfig.getIdOnServer();
            }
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
