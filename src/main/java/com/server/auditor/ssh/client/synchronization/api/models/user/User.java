/*
 * Holds a username, two passwords and optional subscription details for requests to the server,
 * serialized by Gson under snake_case keys. An instance can be filled from positional arguments,
 * from a Bundle under the BUNDLE_* keys, or from a Parcel. The parcel order puts package name
 * before Amazon user id and the push token last, which differs from field declaration order.
 * writeToParcel and the Parcel constructor must therefore be edited together.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

    /**
     * Keys read by the Bundle constructor. BUNDLE_TOKEN_SUBS fills the field sent as
     * "user_id_in_shop", and BUNDLE_PUSH_TOKEN fills the push token.
     */
    public static final String BUNDLE_PASSWORD1 = "sa_api_password1";
    public static final String BUNDLE_USERNAME = "sa_api_username";
    public static final String BUNDLE_PASSWORD2 = "sa_api_password2";
    public static final String BUNDLE_PLATFORM = "sa_api_platform";
    public static final String BUNDLE_TOKEN_SUBS = "sa_api_token_subs";
    public static final String BUNDLE_SUBSCRIPTION_ID = "sa_api_subscripion_id";
    public static final String BUNDLE_PUSH_TOKEN = "sa_api_header_push_token";
    public static final String BUNDLE_AMAZON_USER_ID = "sa_amazon_user_id";
    public static final String BUNDLE_PACKAGE_NAME = "sa_package_name";

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("user_id_in_shop")
    private String mTokenSubscription;

    @Expose
    @SerializedName("subscription_id")
    private String mSubscriptionId;

    // Amazon specific
    @SerializedName("amazon_user_id")
    private String mAmazonUserId = "";

    @SerializedName("package_name")
    private String mPackageName;

    private String mPushToken;

    /**
     * The subscription fields start as "" rather than null, so they are sent as empty strings;
     * Gson leaves null fields out unless it is set to serialize nulls. Package name stays null,
     * and Amazon user id keeps its "" default.
     */
    public User(String username, String p1, String p2) {
        mUsername = username;
        mPassword1 = p1;
        mPassword2 = p2;

        mPlatform = "";
        mTokenSubscription = "";
        mSubscriptionId = "";
    }

    public User() {

    }

    /**
     * Copies only the keys present in the bundle. An absent key leaves the field at its default,
     * which is null, or "" for the Amazon user id; a key present with a null value stores null.
     * The bundle itself must not be null.
     */
    public User(Bundle bundle) {
        if (bundle.containsKey(BUNDLE_USERNAME)) {
            mUsername = bundle.getString(BUNDLE_USERNAME);
        }
        if (bundle.containsKey(BUNDLE_PASSWORD1)) {
            mPassword1 = bundle.getString(BUNDLE_PASSWORD1);
        }
        if (bundle.containsKey(BUNDLE_PASSWORD2)) {
            mPassword2 = bundle.getString(BUNDLE_PASSWORD2);
        }
        if (bundle.containsKey(BUNDLE_PLATFORM)) {
            mPlatform = bundle.getString(BUNDLE_PLATFORM);
        }
        if (bundle.containsKey(BUNDLE_TOKEN_SUBS)) {
            mTokenSubscription = bundle.getString(BUNDLE_TOKEN_SUBS);
        }
        if (bundle.containsKey(BUNDLE_SUBSCRIPTION_ID)) {
            mSubscriptionId = bundle.getString(BUNDLE_SUBSCRIPTION_ID);
        }
        if(bundle.containsKey(BUNDLE_AMAZON_USER_ID)) {
            mAmazonUserId = bundle.getString(BUNDLE_AMAZON_USER_ID);
        }
        if (bundle.containsKey(BUNDLE_PACKAGE_NAME)) {
            mPackageName = bundle.getString(BUNDLE_PACKAGE_NAME);
        }
        if (bundle.containsKey(BUNDLE_PUSH_TOKEN)) {
            mPushToken = bundle.getString(BUNDLE_PUSH_TOKEN);
        }
        
    }

    /**
     * Reads nine strings in writeToParcel's order, with package name before Amazon user id;
     * swapping either side alone would exchange those two values.
     */
    public User(Parcel parcel) {
        mUsername = parcel.readString();
        mPassword1 = parcel.readString();
        mPassword2 = parcel.readString();
        mPlatform = parcel.readString();
        mTokenSubscription = parcel.readString();
        mSubscriptionId = parcel.readString();
        mPackageName = parcel.readString();
        mAmazonUserId = parcel.readString();
        mPushToken = parcel.readString();
    }

    /**
     * Parameter order follows field declaration (Amazon user id, then package name), not parcel
     * order; the push token is left null.
     */
    public User(String username, String password1,
                String password2,
                String platform,
                String tokenSubscription,
                String idSubscription,
                String amazonUserId,
                String packageName) {
        mUsername = username;
        mPassword1 = password1;
        mPassword2 = password2;
        mPlatform = platform;
        mTokenSubscription = tokenSubscription;
        mAmazonUserId = amazonUserId;
        mSubscriptionId = idSubscription;
        mPackageName = packageName;
    }

    /**
     * Sets only the username; every other field stays null except the Amazon user id, which keeps
     * "".
     */
    public User(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPlatform() {
        return mPlatform;
    }

    /**
     * Returns the value sent as "user_id_in_shop", the same one stored under BUNDLE_TOKEN_SUBS.
     */
    public String getToken() {
        return mTokenSubscription;
    }

    public String getSubsId() {
        return mSubscriptionId;
    }

    public String getAmazonUserId() {
        return mAmazonUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mPassword1);
        dest.writeString(mPassword2);
        dest.writeString(mPlatform);
        dest.writeString(mTokenSubscription);
        dest.writeString(mSubscriptionId);
        dest.writeString(mPackageName);
        dest.writeString(mAmazonUserId);
        dest.writeString(mPushToken);
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {

        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getPushToken() {
        return mPushToken;
    }
}
