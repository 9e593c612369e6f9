package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Telnet config as sent in bulk sync data, with its identity reference and update time.
 */
public class TelnetConfigBulk extends TelnetConfigWithoutForeign implements Parcelable {

    @Expose
    @SerializedName(value = "identity")
    private Object mIdentityId;

    @Expose
    @SerializedName(value = "updated_at")
    public String mUpdatedAt;

    /**
     * True when mIdentityId holds a local "identity_set/..." reference instead of a remote id.
     */
    private transient boolean mLocalIdentityId = false;

    /**
     * The argument order differs from the subclasses (cursorBlink comes before charset), so check
     * callers when adding parameters.
     */
    public TelnetConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean cursorBlink, String charset, Long identityId, String updatedAt) {
        super(colorScheme, port, fontSize, charset, cursorBlink);
        this.mIdentityId = identityId;
        this.mUpdatedAt = updatedAt;

        // identityId is a local id: an identity without a server id yet is referenced
        // through a locally built "identity_set/<id>" value, any other by its server id
        if (identityId != null) {
            // For local identity 42 not yet on the server, this gives "identity_set/42".
            this.mIdentityId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getIdentityDBAdapter(), "identity_set", identityId);
            mLocalIdentityId = this.mIdentityId instanceof String;
        }

        // Identity is only sent when identity sync is enabled
        boolean isIdentitySynced = SyncServiceHelper.isIdentitySynced();
        // Runs after the local-reference step, so a disabled identity sync clears both remote ids
        // and local references.
        if (!isIdentitySynced) {
            this.mIdentityId = null;
        }
    }

    /**
     * Takes Object because the field may hold a Long remote id or a String local reference.
     */
    public void setIdentityId(Object identityId) {
        this.mIdentityId = identityId;
    }

    public TelnetConfigBulk(Parcel in) {
        super(in);
        // Reads a one-slot array matching the one flag that writeToParcel writes.
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        this.mLocalIdentityId = array[0];

        // The flag picks the expected type: a local reference is an "identity_set/<id>" String,
        // otherwise a Long remote id.
        if (this.mLocalIdentityId) {
            this.mIdentityId = in.readValue(String.class.getClassLoader());
        } else {
            this.mIdentityId = in.readValue(Long.class.getClassLoader());
        }
        this.mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must be written before the identity value, since the Parcel constructor reads the flag
        // first to know the identity's type.
        dest.writeBooleanArray(new boolean[]{this.mLocalIdentityId});
        dest.writeValue(this.mIdentityId);
        dest.writeString(this.mUpdatedAt);
    }

    public static final Creator<TelnetConfigBulk> CREATOR = new Creator<TelnetConfigBulk>() {
        @Override
        public TelnetConfigBulk createFromParcel(Parcel in) {
            return new TelnetConfigBulk(in);
        }

        @Override
        public TelnetConfigBulk[] newArray(int size) {
            return new TelnetConfigBulk[size];
        }
    };
}
