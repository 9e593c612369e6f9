/*
 * Represents one tag in a bulk sync payload, identified by its local database id. Gson writes that
 * id under the "local_id" key. BULK_CREATOR turns a TagDBModel into this item. For Parcelable
 * support, writeToParcel writes the Tag fields and then mId, and the Parcel constructor reads them
 * back in that same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TagBulkLocal extends Tag implements Parcelable {
    /**
     * Holds the tag's row id in the local database. TagBulkRemote uses the key "id" for the server
     * id, so "local_id" is what separates the two forms in JSON.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public static final BulkApiAdapter.BulkItemCreator<Tag, TagDBModel> BULK_CREATOR
            = new BulkApiAdapter.BulkItemCreator<Tag, TagDBModel>() {
        @Override
        public Tag createItem(TagDBModel itemOrigin) {
            // Validate.notNull is called on the source model before any of its getters are read.
            Validate.notNull(itemOrigin);
            // The id passed here comes from getIdInDatabase, while TagBulkRemote's creator passes
            // getIdOnServer.
            return new TagBulkLocal(itemOrigin.getTitle(), itemOrigin.getIdInDatabase(),
                    itemOrigin.getUpdatedAtTime());
        }
    };

    public TagBulkLocal(String title, Long id, String updatedAt) {
        super(title, updatedAt);
        mId = id;
    }

    public TagBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Tag fields must go first and mId last, because the Parcel constructor calls
        // super(in) before readLong.
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Creator<TagBulkLocal> CREATOR = new Creator<TagBulkLocal>() {
        @Override
        public TagBulkLocal createFromParcel(Parcel in) {
            return new TagBulkLocal(in);
        }

        @Override
        public TagBulkLocal[] newArray(int size) {
            return new TagBulkLocal[size];
        }
    };
}
