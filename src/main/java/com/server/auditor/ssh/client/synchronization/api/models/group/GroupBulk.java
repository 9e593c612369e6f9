/*
 * Builds a group entry for bulk sync in which each foreign key is either a Long or a "<set>/<id>"
 * string, as resolved by BulkApiAdapter.reference against the matching database adapter from
 * AdapterRegistry. Subclasses add the identifying id and are built by their BULK_CREATOR from
 * GroupDBModel rows. Entries also pass through Android parcels: the super class writes the label
 * first and this class appends its four fields. getParentId turns the parent key back into a
 * number.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Group payload for bulk sync whose foreign keys are Object because each may be a Long server id
 * or a "<set>/<local id>" string.
 */
public class GroupBulk extends GroupWithoutForeign implements Parcelable {
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    @Expose
    @SerializedName("ssh_config")
    private Object mSshConfigId;

    @Expose
    @SerializedName("telnet_config")
    private Object mTelnetConfigId;

    @Expose
    @SerializedName("parent_group")
    private Object mGroupId;

    public GroupBulk() {
    }

    /**
     * A null id skips the lookup and leaves that key null. A non-null id is first stored raw and
     * then replaced by the result of the reference lookup.
     */
    public GroupBulk(String label, Long sshConfigId, Long telnetConfigId, Long groupId, String updatedAt) {
        super(label);

        mUpdatedAt = updatedAt;
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;

        if (groupId != null) {
            mGroupId = groupId;
        } else {
            mGroupId = null;
        }

        // The ids are local ids; each goes out as the item's server id, or as a "<set>/<id>"
        // reference while the item has none
        if (sshConfigId != null) {
            mSshConfigId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getSshConfigDBAdapter(), "sshconfig_set", sshConfigId);
        }

        if (telnetConfigId != null) {
            mTelnetConfigId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getTelnetConfigDBAdapter(), "telnetconfig_set", telnetConfigId);
        }

        if (groupId != null) {
            mGroupId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getGroupDBAdapter(), "group_set", groupId);
        }
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    public GroupBulk(Parcel in) {
        super(in);
        // writeValue and readValue store a type tag with each value, so a key keeps whether it was
        // a Long, a String or null across the parcel.
        mSshConfigId = in.readValue(GroupBulk.class.getClassLoader());
        mTelnetConfigId = in.readValue(GroupBulk.class.getClassLoader());
        mGroupId = in.readValue(GroupBulk.class.getClassLoader());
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

    /**
     * Returns null when there is no parent, the Long itself when the key is a Long, and otherwise
     * the number after the last slash. For "group_set/12" the slash is at index 9, so "12" is
     * parsed to 12. A string with no slash is parsed whole, and a non-numeric tail throws
     * NumberFormatException.
     */
    public Long getParentId() {
        Long localParentId;
        if (mGroupId == null) {
            localParentId = null;
        } else if (mGroupId instanceof Long) {
            localParentId = (Long) mGroupId;
        } else {
            int lastSlashPosition = ((String) mGroupId).lastIndexOf("/");
            localParentId = Long
                    .parseLong(((String) mGroupId).substring(lastSlashPosition + 1, ((String) mGroupId).length()));
        }

        return localParentId;
    }

    public static final Parcelable.Creator<GroupBulk> CREATOR
            = new Parcelable.Creator<GroupBulk>() {

        @Override
        public GroupBulk createFromParcel(Parcel in) {
            return new GroupBulk(in);
        }

        @Override
        public GroupBulk[] newArray(int size) {
            return new GroupBulk[size];
        }
    };
}
