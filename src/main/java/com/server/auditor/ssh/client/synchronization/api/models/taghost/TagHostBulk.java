package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * A tag-to-host link in a bulk request. Each end is an id, or a "set/id" string when the ids do
 * not match a local record.
 */
public class TagHostBulk implements Parcelable {
    @Expose
    @SerializedName("tag")
    private Object mTagId;

    @Expose
    @SerializedName("host")
    private Object mHostId;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public TagHostBulk() {
    }

    public TagHostBulk(Long tagId, Long hostId, String updatedAt) {
        mTagId = tagId;
        mHostId = hostId;
        mUpdatedAt = updatedAt;


        // The constructor looks ids up through the database adapters, so it needs AdapterRegistry
        // to be ready.
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        TagDBAdapter tagDBAdapter = AdapterRegistry.getInstance().getTagDBAdapter();

        // Ids without a matching local record are sent as set references
        HostDBModel host = hostsDBAdapter.getItemByRemoteId(hostId);
        if (host == null) {
            // Example: a hostId of 7 with no local host becomes "host_set/7".
            mHostId = String.format("%s/%s",
                    "host_set",
                    mHostId);
        }

        TagDBModel tag =
                tagDBAdapter.getItemByRemoteId(tagId);
        if (tag == null) {
            // Example: a tagId of 3 with no local tag becomes "tag_set/3".
            mTagId = String.format("%s/%s",
                    "tag_set",
                    mTagId);
        }
    }

    public TagHostBulk(Parcel in) {
        // Reads the two ids and the update time in writeToParcel's order.
        mTagId = in.readValue(TagHostBulk.class.getClassLoader());
        mHostId = in.readValue(TagHostBulk.class.getClassLoader());
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mTagId);
        dest.writeValue(mHostId);
        dest.writeString(mUpdatedAt);
    }

    public static final Creator<TagHostBulk> CREATOR = new Creator<TagHostBulk>() {
        @Override
        public TagHostBulk createFromParcel(Parcel in) {
            return new TagHostBulk(in);
        }

        @Override
        public TagHostBulk[] newArray(int size) {
            return new TagHostBulk[size];
        }
    };
}
