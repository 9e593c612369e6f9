/*
 * Adds the update time to a snippet for bulk sync, taken either from the database model or given
 * directly. Its parcel layout is the base label and expression followed by the update string, and
 * the Local and Remote subclasses append their id after that.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetBulk extends Snippet implements Parcelable {

    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;

    public SnippetBulk(){
    }

    public SnippetBulk(String label, String expression, String updatedAt) {
        super(label,expression);
        this.mUpdatedAt = updatedAt;
    }

    public SnippetBulk(SnippetDBModel dBmodel) {
        super(dBmodel);
        mUpdatedAt = dBmodel.getUpdatedAtTime();
    }

    /**
     * Reads in the order writeToParcel writes, base fields first and then the update time;
     * changing one side alone misaligns every later read.
     */
    protected SnippetBulk(Parcel in) {
        super(in);
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mUpdatedAt);
    }

    public static final Creator<SnippetBulk> CREATOR = new Creator<SnippetBulk>() {
        @Override
        public SnippetBulk createFromParcel(Parcel in) {
            return new SnippetBulk(in);
        }

        @Override
        public SnippetBulk[] newArray(int size) {
            return new SnippetBulk[size];
        }
    };
}
