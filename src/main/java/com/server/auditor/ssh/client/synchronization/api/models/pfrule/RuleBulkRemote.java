/*
 * Packs a port-forwarding rule that already exists on the server into a bulk item carrying its
 * server id, serialized as "id", on top of the rule fields and host reference that RuleBulk sets
 * up. BULK_CREATOR builds one from a RuleDBModel using the model's server id. The parcel
 * constructor and writeToParcel move the item through an Android Parcel, appending the id after
 * every RuleBulk field.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkRemote extends RuleBulk implements Parcelable {

    @Expose
    @SerializedName("id")
    private Long mId;

    public RuleBulkRemote(String type, String bountAddress,
                          Integer localPort, Integer remotePort,
                          String host, Long hostId, Long id, String updatedAt) {
        super(type, bountAddress, localPort, remotePort, host, hostId, updatedAt);
        // Holds the server-side id; BULK_CREATOR passes getIdOnServer here, while RuleBulkLocal
        // takes the local database id instead.
        mId = id;
    }

    public RuleBulkRemote(Parcel in) {
        super(in);
        // Read after the RuleBulk part because writeToParcel appends it last; the two orders must
        // change together.
        mId = in.readLong();
    }

    public static final Creator<RuleBulkRemote> CREATOR = new Creator<RuleBulkRemote>() {
        @Override
        public RuleBulkRemote createFromParcel(Parcel source) {
            return new RuleBulkRemote(source);
        }

        @Override
        public RuleBulkRemote[] newArray(int size) {
            return new RuleBulkRemote[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    /**
     * Rejects a null model through Validate.notNull; the host id handed to RuleBulk is still the
     * local one, which RuleBulk turns into a host reference.
     */
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>(){

                @Override
                public RuleBulk createItem(RuleDBModel data) {
                    Validate.notNull(data);
                    return new RuleBulkRemote(
                            data.getType(),
                            data.getBoundAddress(),
                            data.getLocalPort(),
                            data.getRemotePort(),
                            data.getHost(),
                            data.getHostId(),
                            data.getIdOnServer(),
                            data.getUpdatedAtTime()
                    );
                }
            };
}
