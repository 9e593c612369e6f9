/*
 * Base for every group model here, holding only the label. It writes the label first in a parcel,
 * so each subclass calls super before writing or reading its own fields and supplies
 * describeContents and a CREATOR.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;

public abstract class GroupWithoutForeign implements Parcelable {

    @Expose
    @SerializedName("label")
    @Encrypted
    public String mLabel;

    public GroupWithoutForeign() {
    }

    public GroupWithoutForeign(String label) {
        mLabel = label;
    }

    public GroupWithoutForeign(Parcel in) {
        mLabel = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
    }

    public String getLabel() {
        return mLabel;
    }
}
