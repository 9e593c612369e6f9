package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.b.a.a_2;
import com.google.b.a.c_2;

/**
 * Subscription state returned by the server; all date fields are kept as raw strings.
 */
public class UserSubscription implements Parcelable {

    /**
     * Unlike the other fields, the id lacks a_2, so an exposure-filtering serializer skips it and
     * it stays 0.
     */
    @c_2(a = "id")
    private int mId;

    @a_2
    @c_2(a = "created_at")
    private String mCreatedAt;

    @a_2
    @c_2(a = "resource_uri")
    private String mResourceUri;

    @a_2
    @c_2(a = "subscription_id")
    private String mSubscriptionId;

    /**
     * The JSON key is "update_at", without the "d"; it must match the server field exactly.
     */
    @a_2
    @c_2(a = "update_at")
    private String mUpdateAt;

    @a_2
    @c_2(a = "user_id_in_shop")
    private String mUserIdInShop;

    @a_2
    @c_2(a = "valid_until")
    private String mValidUntil;

    /**
     * Server clock value sent with the response, stored separately from the date fields.
     */
    @a_2
    @c_2(a = "now")
    private String mServerTime;

    public UserSubscription() {

    }

    /**
     * Reads an int then seven strings, in the same order writeToParcel writes them.
     */
    public UserSubscription(Parcel parcel) {
        mId = parcel.readInt();
        mCreatedAt = parcel.readString();
        mResourceUri = parcel.readString();
        mSubscriptionId = parcel.readString();
        mUpdateAt = parcel.readString();
        mUserIdInShop = parcel.readString();
        mValidUntil = parcel.readString();
        mServerTime = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mCreatedAt);
        dest.writeString(mResourceUri);
        dest.writeString(mSubscriptionId);
        dest.writeString(mUpdateAt);
        dest.writeString(mUserIdInShop);
        dest.writeString(mValidUntil);
        dest.writeString(mServerTime);
    }

    public static final Parcelable.Creator<UserSubscription> CREATOR
            = new Parcelable.Creator<UserSubscription>() {

        public UserSubscription createFromParcel(Parcel in) {
            return new UserSubscription(in);
        }

        public UserSubscription[] newArray(int size) {
            return new UserSubscription[size];
        }
    };

    /**
     * Getter names keep the field prefix as they stand; renaming them changes the public API.
     */
    public int getmId() {
        return mId;
    }

    public String getmCreatedAt() {
        return mCreatedAt;
    }

    public String getmResourceUri() {
        return mResourceUri;
    }

    public String getmSubscriptionId() {
        return mSubscriptionId;
    }

    public String getmUpdateAt() {
        return mUpdateAt;
    }

    public String getmUserIdInShop() {
        return mUserIdInShop;
    }

    public String getmValidUntil() {
        return mValidUntil;
    }

    public String getmServerTime() {
        return mServerTime;
    }
}
