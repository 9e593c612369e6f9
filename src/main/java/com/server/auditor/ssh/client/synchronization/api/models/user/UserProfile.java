/*
 * Holds the profile the server returns as JSON and exposes it through getters. writeToParcel
 * writes id, key hash and update time, then pro mode as a one-element boolean array and the email
 * flag as an int. The Parcel constructor reads them back the same way. No code in this class
 * assigns mUserName or mApiKey.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile returned by the server; only id, key hash, update time, pro mode and the email-verified
 * flag survive parceling.
 */
public class UserProfile implements Parcelable {

    public static final String BUNDLE_USERNAME = "sa_api_username_bundle";
    public static final String BUNDLE_APIKEY = "sa_api_api_key_bundle";

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("key_sha512")
    private String mKeySha;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("pro_mode")
    private boolean mIsProMode;

    @Expose
    @SerializedName("is_email_confirmed")
    private boolean mIsEmailVerified;

    private String mUserName;
    private String mApiKey;

    public UserProfile() {

    }

    /**
     * The email-verified flag is parceled after pro mode and read back in the same order.
     */
    public UserProfile(Parcel parcel) {
        mId = parcel.readInt();
        mKeySha = parcel.readString();
        mUpdatedAt = parcel.readString();
        // Android's readBooleanArray requires the array length to match the written one, which is
        // 1 here; a different length makes the read fail.
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        mIsProMode = boolArray[0];
        // Any nonzero int reads as true, matching the 1 or 0 that writeToParcel writes.
        mIsEmailVerified = parcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mKeySha);
        dest.writeString(mUpdatedAt);
        // Wrapped in a one-element array to match the read side; writing a plain int here would
        // misalign the read.
        dest.writeBooleanArray(new boolean[]{mIsProMode});
        dest.writeInt(mIsEmailVerified ? 1 : 0);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR
            = new Parcelable.Creator<UserProfile>() {

        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    public int getId() {
        return mId;
    }

    public String getKeySha() {
        return mKeySha;
    }

    public boolean isProMode() {
        return mIsProMode;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getUserName() {
        return mUserName;
    }

    public boolean isEmailVerified() {
        return mIsEmailVerified;
    }
}
