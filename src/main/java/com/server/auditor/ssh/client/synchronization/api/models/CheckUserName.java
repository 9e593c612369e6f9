/*
 * Carries the boolean "result" field of a server answer and passes it through a Parcel as a
 * one-element boolean array.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CheckUserName implements Parcelable {

    public static final Parcelable.Creator<CheckUserName> CREATOR =
            new Creator<CheckUserName>() {

                @Override
                public CheckUserName createFromParcel(final Parcel source) {
                    return new CheckUserName(source);
                }

                @Override
                public CheckUserName[] newArray(final int size) {
                    return new CheckUserName[size];
                }
            };

    /**
     * When the no-argument constructor is used and nothing sets this field, it keeps the Java
     * default of false.
     */
    @SerializedName("result")
    private boolean mResult;

    public CheckUserName() {
    }

    /**
     * The reading array must have the same length as the one written, which writeToParcel keeps at
     * exactly one element.
     */
    public CheckUserName(final Parcel source) {
        final boolean[] resultContainer = new boolean[1];
        source.readBooleanArray(resultContainer);
        mResult = resultContainer[0];
    }

    public boolean getResult() {
        return mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags) {
        dest.writeBooleanArray(new boolean[]{mResult});
    }


}
