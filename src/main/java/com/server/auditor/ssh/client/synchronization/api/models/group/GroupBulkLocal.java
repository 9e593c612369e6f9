/*
 * Adds the row's local database id, under "local_id", to a bulk group entry. BULK_CREATOR is the
 * hook BulkApiAdapter uses to build such an entry from a GroupDBModel, and the entry's foreign
 * keys are still resolved through GroupBulk.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkLocal extends GroupBulk implements Parcelable {

    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
                @Override
                public GroupBulk createItem(GroupDBModel groupDBModel) {
                    // A null model fails here with a NullPointerException from Validate, before
                    // any of its getters is called.
                    Validate.notNull(groupDBModel);

                    return new GroupBulkLocal(
                            groupDBModel.getTitle(),
                            groupDBModel.getSshConfigId(),
                            groupDBModel.getTelnetConfigId(),
                            groupDBModel.getParentGroupId(),
                            groupDBModel.getIdInDatabase(),
                            groupDBModel.getUpdatedAtTime()
                    );
                }
            };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    /**
     * The id is the row's database id, while the other Long ids are local ids that GroupBulk turns
     * into server ids or references.
     */
    public GroupBulkLocal(String label, Long sshConfigId, Long telnetConfigId, Long parentGroupId, Long id,
            String updatedAt) {
        super(label, sshConfigId, telnetConfigId, parentGroupId, updatedAt);
        mId = id;
    }

    /**
     * Builds an entry with no foreign keys, so the super constructor performs no adapter lookups.
     */
    public GroupBulkLocal(String label, long id, String updatedAt) {
        super(label, null, null, null, updatedAt);
        mId = id;
    }

    public GroupBulkLocal(Parcel in) {
        super(in);
        // Read after the GroupBulk fields, matching writeToParcel, which appends the id with
        // writeLong once super has written its part. The two methods must keep the same order.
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

    public static final Creator<GroupBulkLocal> CREATOR = new Creator<GroupBulkLocal>() {
        @Override
        public GroupBulkLocal createFromParcel(Parcel in) {
            return new GroupBulkLocal(in);
        }

        @Override
        public GroupBulkLocal[] newArray(int size) {
            return new GroupBulkLocal[size];
        }
    };

}
