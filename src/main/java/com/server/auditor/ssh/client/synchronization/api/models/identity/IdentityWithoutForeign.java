/*
 * Abstract base shared by the identity API models, holding username, label and password that are
 * serialized under their JSON names and marked @Encrypted. Subclasses parcel these three strings
 * first and append their own fields, so every subclass reader must call this Parcel constructor
 * before reading anything else.
 */
package com.server.auditor.ssh.client.synchronization.api.models.identity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;

public abstract class IdentityWithoutForeign  implements  Parcelable{
    //general fields
    @SerializedName("username")
    @Encrypted()
    @Expose
    public String mUsername;
    @SerializedName("label")
    @Encrypted()
    @Expose
    public String mLabel;
    @SerializedName("password")
    @Encrypted()
    @Expose
    public String mPassword;


    public IdentityWithoutForeign() {

    }

    public IdentityWithoutForeign(String username, String label, String password) {
        mUsername = username;
        mLabel = label;
        mPassword = password;
    }

    /**
     * Reads username, label, password in the same order writeToParcel writes them; swapping either
     * side would shift every field a subclass reads afterwards.
     */
    public IdentityWithoutForeign(Parcel in) {
        mUsername = in.readString();
        mLabel = in.readString();
        mPassword = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(mLabel);
        dest.writeString(mPassword);
    }

    public String getUsername() {
        return mUsername;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassword() {
        return mPassword;
    }
}
