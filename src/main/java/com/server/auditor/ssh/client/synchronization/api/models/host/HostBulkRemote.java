/*
 * Builds the bulk-sync payload for a host that already exists on the server, identified by its
 * server id under "id". BULK_CREATOR reads a HostDBModel and hands its fields to the constructor,
 * where HostBulk turns each foreign id into either a server id or a set path; this class only adds
 * the id. Parcelling appends the id after everything HostBulk writes, and the Parcel constructor
 * reads it back from that same final position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class HostBulkRemote extends HostBulk implements Parcelable {

    public static final BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<HostBulk, HostDBModel>() {
                @Override
                public HostBulk createItem(HostDBModel dbModel) {
                    // A null row makes Validate.notNull throw a NullPointerException before any
                    // getter runs.
                    Validate.notNull(dbModel);
                    // getIdOnServer supplies the id, so the row must already have a server id; the
                    // OS type is sent by its name().
                    return new HostBulkRemote(dbModel.getAddress(), dbModel.getTitle(), dbModel.getOsModelType().name(),
                            dbModel.getIcon(), dbModel.getSshConfigId(), dbModel.getTelnetConfigId(), dbModel.getGroupId(),
                            dbModel.getIdOnServer(), dbModel.getUpdatedAtTime(), dbModel.getInteractionDate());
                }
            };

    @Expose
    @SerializedName("id")
    private Long mId;

    public HostBulkRemote(String address, String label, String osName, String icon,
                          Long sshConfigId, Long telnetConfigId, Long groupId,
                          Long id, String updatedAt, String interactionDate) {
        super(address, label, osName, icon, sshConfigId, telnetConfigId, groupId, updatedAt, interactionDate);
        mId = id;
    }

    public HostBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeLong unboxes mId, so the id must be set before parcelling; it goes last to match
        // the final readLong in the Parcel constructor.
        dest.writeLong(mId);
    }

    public static final Parcelable.Creator<HostBulkRemote> CREATOR = new Parcelable.Creator<HostBulkRemote>() {
        @Override
        public HostBulkRemote createFromParcel(Parcel source) {
            return new HostBulkRemote(source);
        }

        @Override
        public HostBulkRemote[] newArray(int size) {
            return new HostBulkRemote[size];
        }
    };
}
