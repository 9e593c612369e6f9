/*
 * Represents a tag-to-host link in a bulk sync payload, identified by the link's local database id
 * under "local_id". The TagHostBulk constructor it calls turns the tag and host ids into server
 * ids or set references through BulkApiAdapter.reference. BULK_CREATOR feeds it from a
 * TagHostDBModel. The parcel holds the parent's tag, host and update time, then mId.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagHostBulkLocal extends TagHostBulk implements Parcelable {
    /**
     * Holds the database row id of the link itself, separate from the tag and host ids the parent
     * keeps.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
        @Override
        public TagHostBulk createItem(TagHostDBModel itemOrigin) {
            // Validate.notNull is called on the source model before its ids are read.
            Validate.notNull(itemOrigin);
            // The constructor order is tag id, host id, link id, then update time. Swapping the
            // two Long ids would compile but send wrong references.
            return new TagHostBulkLocal(itemOrigin.getTagId(), itemOrigin.getHostId(),
                    itemOrigin.getIdInDatabase(), itemOrigin.getUpdatedAtTime());
        }
    };

    public TagHostBulkLocal(Long tagId, Long hostId, Long id, String updatedAt) {
        super(tagId, hostId, updatedAt);
        mId = id;
    }

    public TagHostBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<TagHostBulkLocal> CREATOR = new Creator<TagHostBulkLocal>() {
        @Override
        public TagHostBulkLocal createFromParcel(Parcel in) {
            return new TagHostBulkLocal(in);
        }

        @Override
        public TagHostBulkLocal[] newArray(int size) {
            return new TagHostBulkLocal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This must stay after the parent's fields, because the Parcel constructor calls super(in)
        // before reading mId.
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}
