package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * Identity sent in a bulk sync request; the ssh_key field holds either the key's server id or a
 * "sshkeycrypt_set/<local id>" path string.
 */
public class IdentityBulk extends IdentityWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("is_visible")
    public boolean mIsVisible;
    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;
    @SerializedName("ssh_key")
    @Expose
    private Object mSshKeyId;

    /**
     * Transient so Gson never serializes it; it tells the parcel reader whether mSshKeyId was
     * stored as a String or a Long.
     */
    private transient boolean mLocalSshKey;

    public IdentityBulk(String username, String label, String password, Long sshKeyId, String updatedAt, boolean isVisible) {
        super(username, label, password);
        mSshKeyId = sshKeyId;
        mLocalSshKey = false;
        mIsVisible = isVisible;
        mUpdatedAt = updatedAt;
        // A null key id skips the lookup and is sent as null with mLocalSshKey false.
        if (sshKeyId != null) {
            // A key without a server id yet is referenced through the local key set instead
            mSshKeyId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getSshKeyDBAdapter(), "sshkeycrypt_set", sshKeyId);
            mLocalSshKey = mSshKeyId instanceof String;
        }

    }

    public IdentityBulk(Parcel in) {
        super(in);
        // The flag must be read before the key id because it decides which class loader reads the
        // value.
        boolean[] bools = new boolean[1];
        in.readBooleanArray(bools);
        mLocalSshKey = bools[0];

        if (mLocalSshKey)
            mSshKeyId = in.readValue(String.class.getClassLoader());
        else
            mSshKeyId = in.readValue(Long.class.getClassLoader());
        mIsVisible = in.readByte() != 0;
        mUpdatedAt = in.readString();
    }

    public static final Creator<IdentityBulk> CREATOR = new Creator<IdentityBulk>() {
        @Override
        public IdentityBulk createFromParcel(Parcel in) {
            return new IdentityBulk(in);
        }

        @Override
        public IdentityBulk[] newArray(int size) {
            return new IdentityBulk[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: base strings, the flag array, the
        // key id, then the visibility flag and the updated timestamp.
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{mLocalSshKey});
        dest.writeValue(mSshKeyId);
        dest.writeByte((byte) (mIsVisible ? 1 : 0));
        dest.writeString(mUpdatedAt);
    }

}
