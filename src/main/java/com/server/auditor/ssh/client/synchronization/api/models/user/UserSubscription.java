/*
 * Holds one subscription record returned by the server, with dates and times kept as the raw
 * strings sent, and passes it between components as a Parcelable. writeToParcel writes the int id
 * followed by seven strings in declaration order, and the Parcel constructor reads them in the
 * same order. New fields must go into both at the same position.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscription implements Parcelable {

    /**
     * Unlike the other fields, the id lacks @Expose, so an exposure-filtering serializer skips it and
     * it stays 0.
     */
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("subscription_id")
    private String mSubscriptionId;

    /**
     * The JSON key is exactly "update_at"; a response using another spelling leaves this field
     * null.
     */
    @Expose
    @SerializedName("update_at")
    private String mUpdateAt;

    @Expose
    @SerializedName("user_id_in_shop")
    private String mUserIdInShop;

    @Expose
    @SerializedName("valid_until")
    private String mValidUntil;

    /**
     * Filled from the JSON key "now"; getmServerTime returns it unparsed.
     */
    @Expose
    @SerializedName("now")
    private String mServerTime;

    public UserSubscription() {

    }

    /**
     * Reads an int and then seven strings; the id comes back exactly as written, 0 when Gson
     * skipped it.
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

    /**
     * Writes the id first with writeInt, so a reader must call readInt before any readString.
     */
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
     * Getters return the stored values directly; each string is null when its key was absent from
     * the response.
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
