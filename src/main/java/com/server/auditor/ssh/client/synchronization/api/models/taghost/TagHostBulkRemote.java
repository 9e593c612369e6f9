/*
 * Represents a tag-to-host link in a bulk sync payload, identified by the link's server id under
 * the "id" key. The class mirrors TagHostBulkLocal except for the id source. The parent
 * constructor resolves the tag and host ends to references, and parcelling writes the parent's
 * fields before mId.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagHostBulkRemote extends TagHostBulk implements Parcelable {
    /**
     * Holds the link's id on the server, as copied from TagHostDBModel.getIdOnServer by
     * BULK_CREATOR.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
        @Override
        public TagHostBulk createItem(TagHostDBModel itemOrigin) {
            Validate.notNull(itemOrigin);
            // The third argument is the link's own server id. The tag and host ids are still
            // passed to the parent, which resolves them.
            return new TagHostBulkRemote(itemOrigin.getTagId(), itemOrigin.getHostId(),
                    itemOrigin.getIdOnServer(), itemOrigin.getUpdatedAtTime());
        }
    };

    public TagHostBulkRemote(Long tagId, Long hostId, Long id, String updatedAt) {
        super(tagId, hostId, updatedAt);
        mId = id;
    }

    public TagHostBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<TagHostBulkRemote> CREATOR = new Creator<TagHostBulkRemote>() {
        @Override
        public TagHostBulkRemote createFromParcel(Parcel in) {
            return new TagHostBulkRemote(in);
        }

        @Override
        public TagHostBulkRemote[] newArray(int size) {
            return new TagHostBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's tag, host and update-time values come first, then mId, matching the read
        // order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}
