package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.b.a.a_2;
import com.google.b.a.c_2;

/**
 * Profile returned by the server; only id, key hash, update time and pro mode survive parceling.
 */
public class UserProfile implements Parcelable {

    public static final String BUNDLE_USERNAME = "sa_api_username_bundle";
    public static final String BUNDLE_APIKEY = "sa_api_api_key_bundle";

    @a_2
    @c_2(a = "id")
    private int mId;

    @a_2
    @c_2(a = "key_sha512")
    private String mKeySha;

    @a_2
    @c_2(a = "updated_at")
    private String mUpdatedAt;

    @a_2
    @c_2(a = "pro_mode")
    private boolean mIsProMode;

    @a_2
    @c_2(a = "is_email_confirmed")
    private boolean mIsEmailVerified;

    /**
     * No JSON name and no setter or constructor in this class, so both getters return null unless
     * assigned elsewhere.
     */
    private String mUserName;
    private String mApiKey;

    public UserProfile() {

    }

    /**
     * The email-verified flag is not parceled and reads back false after a round trip.
     */
    public UserProfile(Parcel parcel) {
        mId = parcel.readInt();
        mKeySha = parcel.readString();
        mUpdatedAt = parcel.readString();
        // Pro mode travels as a one-element boolean array; the array written must have exactly one
        // element for this read to succeed.
        boolean[] boolArray = new boolean[1];
        parcel.readBooleanArray(boolArray);
        mIsProMode = boolArray[0];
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
        dest.writeBooleanArray(new boolean[]{mIsProMode});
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
