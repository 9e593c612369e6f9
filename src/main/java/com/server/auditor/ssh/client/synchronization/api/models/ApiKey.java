/*
 * Holds an account's API key and username plus the two salts inherited from CryptoSpec, and moves
 * them into a Parcel, into a SharedPreferences editor, or into a colon-joined authorization
 * string. The Parcel layout is the parent's two salts first, then the key, then the username. The
 * Parcel constructor must read in that same order, so both methods change together. The key is
 * fixed once constructed, while the username can be replaced later.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiKey extends CryptoSpec {

    public static final Parcelable.Creator<ApiKey> CREATOR =
            new Creator<ApiKey>() {

                @Override
                public ApiKey createFromParcel(final Parcel source) {
                    return new ApiKey(source);
                }

                @Override
                public ApiKey[] newArray(final int size) {
                    return new ApiKey[size];
                }
            };

    @Expose
    @SerializedName("key")
    private final String mKey;

    private String mUsername;

    /**
     * CryptoSpec keeps its salt fields private, so they are filled through the inherited setters.
     */
    public ApiKey(final String username, final String key, final String base64Salt,
                  final String base64HmacSalt) {
        mUsername = username;
        mKey = key;
        setBase64Salt(base64Salt);
        setBase64HmacSalt(base64HmacSalt);
    }

    /**
     * The super call consumes the two salt strings first, leaving the key and then the username in
     * the order writeToParcel wrote them.
     */
    public ApiKey(final Parcel source) {
        super(source);
        mKey = source.readString();
        mUsername = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest,
                              final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mKey);
        dest.writeString(mUsername);
    }

    public void setUsername(final String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Stages the four strings under the SA_ keys and returns the same editor for chaining; nothing
     * is saved until the caller commits or applies it.
     */
    public SharedPreferences.Editor saveToPreferences(final SharedPreferences.Editor editor) {
        editor.putString("SA_SALT", getBase64Salt())
                .putString("SA_HMAC_SALT", getBase64HMacSalt())
                .putString("SA_USERNAME", getUsername())
                .putString("SA_KEY", getKey());
        return editor;
    }

    /**
     * Joins username and key with a colon, for example "ann" and "k1" give "ann:k1"; a null field
     * appears as the text "null".
     */
    public String getAuthorization() {
        return String.format("%s:%s", mUsername, mKey);
    }
}
