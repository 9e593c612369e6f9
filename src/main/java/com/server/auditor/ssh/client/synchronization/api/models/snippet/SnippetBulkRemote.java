/*
 * Bulk snippet item that identifies itself by its server id under "id". BULK_CREATOR fills it from
 * the database model, reading getIdOnServer where the local variant reads the database id. The
 * parcel layout matches the local variant, with the id written last.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SnippetBulkRemote extends SnippetBulk implements Parcelable {
    @SerializedName("id")
    @Expose
    private Long mId;

    public SnippetBulkRemote(String label, String expression, Long id, String updatedAt) {
        super(label, expression, updatedAt);
        this.mId = id;
    }

    public SnippetBulkRemote(Parcel in) {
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
        // writeLong unboxes the id, so a snippet with no server id cannot be parcelled; the Parcel
        // constructor reads it back with readLong in the same slot.
        dest.writeLong(mId);
    }

    public static final Creator<SnippetBulkRemote> CREATOR = new Creator<SnippetBulkRemote>() {
        @Override
        public SnippetBulkRemote createFromParcel(Parcel in) {
            return new SnippetBulkRemote(in);
        }

        @Override
        public SnippetBulkRemote[] newArray(int size) {
            return new SnippetBulkRemote[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {

                @Override
                public SnippetBulk createItem(SnippetDBModel dbModel) {
                    // Commons Lang throws NullPointerException here for a null model, before any
                    // getter runs.
                    Validate.notNull(dbModel);
                    return new SnippetBulkRemote(dbModel.getTitle(), dbModel.getExpression(), dbModel.getIdOnServer(), dbModel.getUpdatedAtTime());
                }
            };
}
