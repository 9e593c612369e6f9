/*
 * Adds a nullable ssh key id, serialized as "ssh_key", on top of the three base identity strings,
 * and parcels it after them.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IdentityWithForeign extends IdentityWithoutForeign {

    /**
     * Boxed so it may be null when the identity has no key; writeValue and readValue carry that
     * null through a parcel.
     */
    @SerializedName("ssh_key")
    @Expose
    private Long mSshKeyId;

    public IdentityWithForeign(){}

    public IdentityWithForeign(String username, String label, String password, Long sshKeyId) {
        super(username, label, password);
        mSshKeyId = sshKeyId;
    }

    /**
     * Protected, so outside code goes through CREATOR; reads the base strings before the key to
     * match writeToParcel.
     */
    protected IdentityWithForeign(Parcel in) {
        super(in);
        mSshKeyId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final Creator<IdentityWithForeign> CREATOR = new Creator<IdentityWithForeign>() {
        @Override
        public IdentityWithForeign createFromParcel(Parcel in) {
            return new IdentityWithForeign(in);
        }

        @Override
        public IdentityWithForeign[] newArray(int size) {
            return new IdentityWithForeign[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mSshKeyId);
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

}
