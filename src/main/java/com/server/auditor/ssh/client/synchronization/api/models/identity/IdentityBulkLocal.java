/*
 * Builds the bulk-sync form of an identity that has no server id yet, tagging it with its local
 * database row id under "local_id". BULK_CREATOR maps an IdentityDBModel row into one of these,
 * and the inherited constructor resolves the row's ssh key reference before the id is stored.
 * Parceling appends the id after everything IdentityBulk writes, so the Parcel constructor reads
 * the superclass fields first and then the long.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkLocal extends IdentityBulk implements Parcelable {

    /**
     * Set from the database row id, so row 5 serializes as "local_id": 5.
     */
    @SerializedName("local_id")
    @Expose
    private Long mId;

    public IdentityBulkLocal(String username, String label, String password, Long sshKeyId, long itemId, String updatedAt, boolean isVisible) {
        super(username, label, password, sshKeyId, updatedAt, isVisible);
        mId = itemId;
    }

    public IdentityBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<IdentityBulkLocal> CREATOR = new Creator<IdentityBulkLocal>() {
        @Override
        public IdentityBulkLocal createFromParcel(Parcel in) {
            return new IdentityBulkLocal(in);
        }

        @Override
        public IdentityBulkLocal[] newArray(int size) {
            return new IdentityBulkLocal[size];
        }
    };

    /**
     * Takes the id from getIdInDatabase, where the remote variant uses getIdOnServer; a null row
     * fails Validate.notNull with a NullPointerException before any getter runs.
     */
    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
        @Override
        public IdentityBulk createItem(IdentityDBModel item) {
            Validate.notNull(item);
            return new IdentityBulkLocal(
                    item.getUsername(), item.getTitle(), item.getPassword(),
                    item.getSshKeyId(), item.getIdInDatabase(), item.getUpdatedAtTime(), item.isVisible());

        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id must stay last, because the Parcel constructor reads it only after super(in) has
        // consumed the IdentityBulk fields.
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

}
