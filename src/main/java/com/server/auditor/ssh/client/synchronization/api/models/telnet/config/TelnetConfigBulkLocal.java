/*
 * Turns a locally stored telnet config row into a bulk sync item keyed by its local database id,
 * which is serialized as "local_id". BULK_CREATOR reads the database model, converts the color
 * scheme to its API form and passes the values to the constructor. The parent constructor then
 * resolves the identity reference and clears it when identity sync is off. The Parcel form is the
 * parent's fields followed by the id, so the Parcel constructor and writeToParcel must keep that
 * order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class TelnetConfigBulkLocal extends TelnetConfigBulk implements Parcelable {

    /**
     * Local database id of the config.
     */
    @Expose
    @SerializedName(value = "local_id")
    private Long mId;

    /**
     * Takes charset before cursorBlink, the reverse of the parent constructor, so the super call
     * swaps them back; keep both orders matched when adding parameters.
     */
    public TelnetConfigBulkLocal(String colorScheme, Integer port, Integer fontSize, String charset, Boolean cursorBlink, Long mId, Long identityId, String updatedAt) {
        super(colorScheme, port, fontSize, cursorBlink, charset, identityId, updatedAt);
        this.mId = mId;
    }

    public TelnetConfigBulkLocal(Parcel in) {
        super(in);
        // Read last because writeToParcel writes the id after everything the parent writes.
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mId);
    }

    public static final Creator<TelnetConfigBulkLocal> CREATOR = new Creator<TelnetConfigBulkLocal>() {
        @Override
        public TelnetConfigBulkLocal createFromParcel(Parcel in) {
            return new TelnetConfigBulkLocal(in);
        }

        @Override
        public TelnetConfigBulkLocal[] newArray(int size) {
            return new TelnetConfigBulkLocal[size];
        }
    };

    /**
     * Builds one bulk item per database row, filling mId from the row's local database id.
     */
    public static final BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TelnetConfigBulk, TelnetRemoteConfigDBModel>() {
                @Override
                public TelnetConfigBulk createItem(TelnetRemoteConfigDBModel item) {
                    // Validate.notNull throws NullPointerException for a null row instead of
                    // building an item.
                    Validate.notNull(item);

                    // The scheme is converted to its API name here, then lowercased by the base
                    // constructor when non-empty.
                    return new TelnetConfigBulkLocal(
                            VariablesConverter.deconvertToAPIColorScheme(item.getColorScheme()),
                            item.getPort(),
                            item.getFontSize(),
                            item.getCharset(),
                            item.isIsCursorBlink(),
                            item.getIdInDatabase(),
                            item.getIdentityId(),
                            item.getUpdatedAtTime()
                    );
                }
            };
}
