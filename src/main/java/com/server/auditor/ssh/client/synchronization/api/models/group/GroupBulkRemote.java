/*
 * Adds the group's server id, under "id", to a bulk group entry. BULK_CREATOR fills it from
 * getIdOnServer of a GroupDBModel, while the foreign keys still go through GroupBulk's reference
 * lookup.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkRemote extends GroupBulk implements Parcelable {

    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
                @Override
                public GroupBulk createItem(GroupDBModel groupDBModel) {
                    // A null model fails here with a NullPointerException from Validate, before
                    // any of its getters is called.
                    Validate.notNull(groupDBModel);

                    return new GroupBulkRemote(
                            groupDBModel.getTitle(),
                            groupDBModel.getSshConfigId(),
                            groupDBModel.getTelnetConfigId(),
                            groupDBModel.getParentGroupId(),
                            groupDBModel.getIdOnServer(),
                            groupDBModel.getUpdatedAtTime()
                    );
                }
            };

    @Expose
    @SerializedName("id")
    private Long mId;

    /**
     * Only the id differs from the local variant: here it is the server id, while the foreign key
     * ids passed in are still local ids.
     */
    public GroupBulkRemote(String label, Long sshConfigId, Long telnetConfigId, Long parentGroupId, Long id,
            String updatedAt) {
        super(label, sshConfigId, telnetConfigId, parentGroupId, updatedAt);
        mId = id;
    }

    /**
     * Builds an entry with no foreign keys, so the super constructor performs no adapter lookups.
     */
    public GroupBulkRemote(String label, long id, String updatedAt) {
        super(label, null, null, null, updatedAt);
        mId = id;
    }

    public GroupBulkRemote(Parcel in) {
        super(in);
        // Read after the GroupBulk fields, in the same order writeToParcel uses when it appends
        // the id with writeLong after super.
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Creator<GroupBulkRemote> CREATOR = new Creator<GroupBulkRemote>() {
        @Override
        public GroupBulkRemote createFromParcel(Parcel in) {
            return new GroupBulkRemote(in);
        }

        @Override
        public GroupBulkRemote[] newArray(int size) {
            return new GroupBulkRemote[size];
        }
    };
}
