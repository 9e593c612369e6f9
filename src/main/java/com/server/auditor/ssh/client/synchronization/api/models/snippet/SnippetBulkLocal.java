/*
 * Bulk snippet item that identifies itself by its database id under "local_id". BULK_CREATOR
 * builds one from a SnippetDBModel by copying title, expression, database id and update time, and
 * the parcel adds the id after the SnippetBulk fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class SnippetBulkLocal extends SnippetBulk implements Parcelable {
    @SerializedName("local_id")
    @Expose
    private Long mId;

    public SnippetBulkLocal(String label, String expression, Long id, String updatedAt) {
        super(label, expression, updatedAt);
        this.mId = id;
    }

    public SnippetBulkLocal(Parcel in) {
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
        // writeLong unboxes mId, so the id must be non-null whenever the object is parcelled; a
        // null id throws NullPointerException here.
        dest.writeLong(mId);
    }

    public static final Creator<SnippetBulkLocal> CREATOR = new Creator<SnippetBulkLocal>() {
        @Override
        public SnippetBulkLocal createFromParcel(Parcel in) {
            return new SnippetBulkLocal(in);
        }

        @Override
        public SnippetBulkLocal[] newArray(int size) {
            return new SnippetBulkLocal[size];
        }
    };

    /**
     * Typed on SnippetBulk rather than this class, so a bulk adapter can use it in place of the
     * remote creator; a null model fails with NullPointerException at the first getter call.
     */
    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {

                @Override
                public SnippetBulk createItem(SnippetDBModel dbModel) {
                    return new SnippetBulkLocal(dbModel.getTitle(), dbModel.getExpression(), dbModel.getIdInDatabase(), dbModel.getUpdatedAtTime());
                }
            };
}
