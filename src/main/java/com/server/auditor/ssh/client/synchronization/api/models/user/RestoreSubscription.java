/*
 * Request model naming a purchase to restore: five strings set through the constructor or setters,
 * sent as JSON under snake_case keys, and passed between components as a Parcelable. writeToParcel
 * and the Parcel constructor both use the order platform, shop user id, subscription id, Amazon
 * user id, package name, and must keep that order together.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestoreSubscription implements Parcelable {

    /**
     * Only fields carrying @Expose as well as @SerializedName may be handled by an exposure-filtering serializer;
     * the two fields after the third are marked with @SerializedName alone.
     */
    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("user_id_in_shop")
    private String mUserIdInShop;

    @Expose
    @SerializedName("subscription_id")
    private String mSubscriptionId;

    @SerializedName("amazon_user_id")
    private String mAmazonUserId;

    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Arguments are stored as given, null included; Parcel writeString and readString carry a null
     * through as null.
     */
    public RestoreSubscription(String platform, String userIdInShop, String subscriptionId, String amazonUserId, String packageName) {
        mPlatform = platform;
        mUserIdInShop = userIdInShop;
        mSubscriptionId = subscriptionId;
        mAmazonUserId = amazonUserId;
        mPackageName = packageName;
    }


    /**
     * Reads the five strings in exactly the order writeToParcel writes them; adding a field to one
     * side only would shift every later value into the wrong field.
     */
    public RestoreSubscription(Parcel parcel) {
        mPlatform = parcel.readString();
        mUserIdInShop = parcel.readString();
        mSubscriptionId = parcel.readString();
        mAmazonUserId = parcel.readString();
        mPackageName = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlatform);
        dest.writeString(mUserIdInShop);
        dest.writeString(mSubscriptionId);
        dest.writeString(mAmazonUserId);
        dest.writeString(mPackageName);
    }

    /**
     * Static creator that Android looks up to rebuild instances from a Parcel; it simply calls the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<RestoreSubscription> CREATOR
            = new Parcelable.Creator<RestoreSubscription>() {

        public RestoreSubscription createFromParcel(Parcel in) {
            return new RestoreSubscription(in);
        }

        public RestoreSubscription[] newArray(int size) {
            return new RestoreSubscription[size];
        }
    };

    /**
     * Getters and setters give plain access without validation, so a setter can store null or an
     * empty string.
     */
    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }

    public String getUserIdInShop() {
        return mUserIdInShop;
    }

    public void setUserIdInShop(String mUserIdInShop) {
        this.mUserIdInShop = mUserIdInShop;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public void setSubscriptionId(String mSubscriptionId) {
        this.mSubscriptionId = mSubscriptionId;
    }

    public String getAmazonUserId() {
        return mAmazonUserId;
    }

    public void setAmazonUserId(String mAmazonUserId) {
        this.mAmazonUserId = mAmazonUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }
}
