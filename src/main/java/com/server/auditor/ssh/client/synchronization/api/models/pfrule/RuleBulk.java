package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Rule payload for bulk sync: the base rule fields plus the host reference and update time.
 */
public class RuleBulk extends RuleWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    /**
     * Typed as Object because it holds either the numeric remote host id or a "host_set/<local id>"
     * path string.
     */
    @Expose
    @SerializedName("host")
    private Object mServerId;

    public static final Creator<RuleBulk> CREATOR = new Creator<RuleBulk>() {
        @Override
        public RuleBulk createFromParcel(Parcel source) {
            return new RuleBulk(source);
        }

        @Override
        public RuleBulk[] newArray(int size) {
            return new RuleBulk[size];
        }
    };

    public RuleBulk(String type, String bountAddress,
                    Integer localPort, Integer remotePort,
                    String host, Long hostId, String updatedAt) {
        super(type, bountAddress, localPort, remotePort, host);
        // A null hostId leaves the host reference unset, so a rule with no host is sent without
        // one.
        if (hostId != null){
            // hostId is a local id: a host without a server id yet is referenced through the host set
            // path, any other by its server id.
            // Example: hostId 7 of a host not yet on the server gives "host_set/7".
            mServerId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getHostsDBAdapter(), "host_set", hostId);
        }
        mUpdatedAt = updatedAt;
    }

    public RuleBulk(Parcel in) {
        super(in);
        // Reads the one-element array written in writeToParcel. The lengths must match or
        // readBooleanArray throws.
        boolean[] sentLocalKey = new boolean[1];
        in.readBooleanArray(sentLocalKey);
        mUpdatedAt = in.readString();
        mServerId = in.readValue(RuleBulk.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[1]);
        dest.writeString(mUpdatedAt);
        dest.writeValue(mServerId);
    }
}
