/*
 * Builds the bulk-sync form of an identity that already exists on the server, tagging it with its
 * server id under "id". BULK_CREATOR maps an IdentityDBModel row into one of these, and the
 * inherited constructor resolves the ssh key reference before the id is stored. Parceling appends
 * the id after everything IdentityBulk writes, so the Parcel constructor reads the superclass
 * fields first and then the long.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class IdentityBulkRemote extends IdentityBulk implements Parcelable {

    /**
     * Holds the server id, so an identity with server id 42 serializes as "id": 42.
     */
    @SerializedName("id")
    @Expose
    private Long mId;

    public IdentityBulkRemote(String username, String label, String password, Long sshKeyId, long itemId, String updatedAt, boolean isVisible) {
        super(username, label, password, sshKeyId, updatedAt, isVisible);
        mId = itemId;
    }

    public IdentityBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<IdentityBulkRemote> CREATOR = new Creator<IdentityBulkRemote>() {
        @Override
        public IdentityBulkRemote createFromParcel(Parcel in) {
            return new IdentityBulkRemote(in);
        }

        @Override
        public IdentityBulkRemote[] newArray(int size) {
            return new IdentityBulkRemote[size];
        }
    };

    /**
     * Takes the id from getIdOnServer, where the local variant uses getIdInDatabase; a null row
     * fails Validate.notNull with a NullPointerException before any getter runs.
     */
    public static final BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<IdentityBulk, IdentityDBModel>() {
        @Override
        public IdentityBulk createItem(IdentityDBModel item) {
            Validate.notNull(item);
            return new IdentityBulkRemote(
                    item.getUsername(), item.getTitle(), item.getPassword(),
                    item.getSshKeyId(), item.getIdOnServer(), item.getUpdatedAtTime(), item.isVisible());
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
