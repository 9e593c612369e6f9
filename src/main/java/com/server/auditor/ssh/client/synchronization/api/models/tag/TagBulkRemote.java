/*
 * Represents one tag in a bulk sync payload, identified by its server id. Gson writes that id
 * under the "id" key. The class matches TagBulkLocal except for the id source and the JSON key.
 * BULK_CREATOR builds it from a TagDBModel, and the parcel holds the Tag fields followed by mId.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagBulkRemote extends Tag implements Parcelable {
    /**
     * Holds the tag's id on the server, as copied from TagDBModel.getIdOnServer by BULK_CREATOR.
     */
    @Expose
    @SerializedName("id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>() {
        @Override
        public Tag createItem(TagDBModel itemOrigin) {
            Validate.notNull(itemOrigin);
            // The arguments are title, server id and update time, matching the constructor's order
            // of title, id and updatedAt.
            return new TagBulkRemote(itemOrigin.getTitle(), itemOrigin.getIdOnServer(),
                    itemOrigin.getUpdatedAtTime());
        }
    };

    public TagBulkRemote(String title, Long id, String updatedAt) {
        super(title, updatedAt);
        mId = id;
    }

    public TagBulkRemote(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    public static final Creator<TagBulkRemote> CREATOR = new Creator<TagBulkRemote>() {
        @Override
        public TagBulkRemote createFromParcel(Parcel in) {
            return new TagBulkRemote(in);
        }

        @Override
        public TagBulkRemote[] newArray(int size) {
            return new TagBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is the Tag fields, then mId. This matches the Parcel constructor, which reads
        // mId with readLong after super(in).
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }
}
