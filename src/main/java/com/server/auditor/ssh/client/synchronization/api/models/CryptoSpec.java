/*
 * Holds two base64 salt strings, mapped to the JSON names "salt" and "hmac_salt", and writes them
 * to a Parcel in a fixed order. Subclasses such as ApiKey call the super Parcel constructor and
 * writeToParcel first and then append their own fields. Both salts stay mutable through setters.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CryptoSpec implements Parcelable {

    public static final Parcelable.Creator<CryptoSpec> CREATOR =
            new Creator<CryptoSpec>() {

                @Override
                public CryptoSpec createFromParcel(final Parcel source) {
                    return new CryptoSpec(source);
                }

                @Override
                public CryptoSpec[] newArray(final int size) {
                    return new CryptoSpec[size];
                }
            };

    @Expose
    @SerializedName("salt")
    private String mBase64Salt;
    @Expose
    @SerializedName("hmac_salt")
    private String mBase64HmacSalt;

    /**
     * Leaves both salts null until the setters assign them.
     */
    public CryptoSpec() {
    }

    /**
     * Reads the salt and then the HMAC salt, the same order writeToParcel writes them, so subclass
     * fields that follow line up.
     */
    public CryptoSpec(final Parcel source) {
        mBase64Salt = source.readString();
        mBase64HmacSalt = source.readString();
    }

    public String getBase64Salt() {
        return mBase64Salt;
    }

    public String getBase64HMacSalt() {
        return mBase64HmacSalt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags) {
        dest.writeString(mBase64Salt);
        dest.writeString(mBase64HmacSalt);
    }

    public void setBase64HmacSalt(final String base64HmacSalt) {
        mBase64HmacSalt = base64HmacSalt;
    }

    public void setBase64Salt(final String base64Salt) {
        mBase64Salt = base64Salt;
    }
}
