package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * A tag-to-host link in a bulk request. Each end is a server id, or a "set/local id" string when
 * the tag or host has no server id yet.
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

        // The ids are local ids: a host or tag without a server id yet is sent as a set reference.
        // Example: a hostId of 7 of a host not yet on the server becomes "host_set/7".
        mHostId = BulkApiAdapter.reference(hostsDBAdapter, "host_set", hostId);

        mTagId = BulkApiAdapter.reference(tagDBAdapter, "tag_set", tagId);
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
