package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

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
        // The ids are local ids: an item without a server id yet is sent as a set path, any other
        // by its server id
        if (groupId != null) {
            // For example, local group id 42 of a group not yet on the server becomes
            // "group_set/42".
            mGroupId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getGroupDBAdapter(), "group_set", groupId);
        }
        if (sshConfigId != null) {
            mSshConfigId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getSshConfigDBAdapter(), "sshconfig_set", sshConfigId);
        }
        if (telnetConfigId != null) {
            mTelnetConfigId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getTelnetConfigDBAdapter(), "telnetconfig_set", telnetConfigId);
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
