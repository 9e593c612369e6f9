/*
 * Packs a locally stored port-forwarding rule into a bulk item that adds its local database id,
 * serialized as "local_id", to the rule fields and host reference that RuleBulk sets up.
 * BULK_CREATOR turns a RuleDBModel into one of these items for BulkApiAdapter. The parcel
 * constructor and writeToParcel move the item through an Android Parcel, with this class's id
 * written after every RuleBulk field.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkLocal extends RuleBulk implements Parcelable{

    @Expose
    @SerializedName("local_id")
    private Long mId;

    public RuleBulkLocal(String type, String bountAddress,
                         Integer localPort, Integer remotePort,
                         String host, Long hostId, Long id, String updatedAt) {
        super(type, bountAddress, localPort, remotePort, host, hostId, updatedAt);
        // The id is the row id of the rule in the local database; BULK_CREATOR passes
        // getIdInDatabase here, whereas RuleBulkRemote stores the server id instead.
        mId = id;
    }

    public RuleBulkLocal(Parcel in) {
        super(in);
        // The id is read last because writeToParcel writes it after everything RuleBulk writes;
        // reading it earlier would shift every following field.
        mId = in.readLong();
    }

    public static final Creator<RuleBulkLocal> CREATOR = new Creator<RuleBulkLocal>() {
        @Override
        public RuleBulkLocal createFromParcel(Parcel source) {
            return new RuleBulkLocal(source);
        }

        @Override
        public RuleBulkLocal[] newArray(int size) {
            return new RuleBulkLocal[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay after the super call so the byte order matches the parcel constructor above.
        dest.writeLong(mId);
    }

    /**
     * Validate.notNull throws on a null model before any getter runs; the item is typed as
     * RuleBulk so this creator and the remote one fit the same BulkItemCreator type.
     */
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>(){

                @Override
                public RuleBulk createItem(RuleDBModel data) {
                    Validate.notNull(data);
                    return new RuleBulkLocal(
                            data.getType(),
                            data.getBoundAddress(),
                            data.getLocalPort(),
                            data.getRemotePort(),
                            data.getHost(),
                            data.getHostId(),
                            data.getIdInDatabase(),
                            data.getUpdatedAtTime()
                    );
                }
            };
}
