/*
 * Abstract base that holds the fields the host models share: address, OS name, label, icon and
 * interaction date. Subclasses call its Parcel constructor and writeToParcel first and then append
 * their own fields, so these five strings always lead a parcel. describeContents and the CREATOR
 * are left to the subclasses.
 */
package com.server.auditor.ssh.client.synchronization.api.models.host;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;

/**
 * This model represented will be set as base to another Host models
 *
 */
public abstract class HostWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("address")
    @Encrypted
    public String mAddress;

    @Expose
    @SerializedName("os_name")
    public String mOsName;

    @Expose
    @SerializedName("label")
    @Encrypted
    public String mLabel;

    @SerializedName("icon")
    public String mIcon;

    @Expose
    @SerializedName("interaction_date")
    private String mInteractionDate;

    public HostWithoutForeign(String address, String label, String osName, String icon, String interactionDate) {
        mAddress = address;
        mOsName = osName;
        mLabel = label;
        mIcon = icon;
        mInteractionDate = interactionDate;
    }

    public HostWithoutForeign(Parcel in) {
        // The parcel order is address, OS name, label, icon, interaction date, which differs from
        // the constructor's argument order; these reads must match writeToParcel.
        mAddress = in.readString();
        mOsName = in.readString();
        mLabel = in.readString();
        mIcon = in.readString();
        mInteractionDate = in.readString();
    }

    /**
     * Leaves every field null.
     */
    public HostWithoutForeign() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAddress);
        dest.writeString(mOsName);
        dest.writeString(mLabel);
        dest.writeString(mIcon);
        dest.writeString(mInteractionDate);
    }

    public String getAddress() {
        return mAddress;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getOsName() {
        return mOsName;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }
}
