/*
 * Carries a telnet identity's title, address, group id, passwordless flag and alias across Android
 * components as a Parcelable. The no-argument constructor leaves the strings and groupId null and
 * passwordless false.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TelnetIdentity implements Parcelable {
    private String title;
    private String address;
    private boolean passwordless;
    private String alias;
    private Long groupId = null;

    public TelnetIdentity() { }

    protected TelnetIdentity(Parcel in) {
        title = in.readString();
        address = in.readString();
        groupId = (Long) in.readValue(Long.class.getClassLoader());
        passwordless = in.readByte() != 0;
        alias = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(address);
        dest.writeValue(groupId);
        dest.writeByte((byte) (passwordless ? 1 : 0));
        dest.writeString(alias);
    }

    public static final Creator<TelnetIdentity> CREATOR = new Creator<TelnetIdentity>() {
        @Override
        public TelnetIdentity createFromParcel(Parcel in) {
            return new TelnetIdentity(in);
        }

        @Override
        public TelnetIdentity[] newArray(int size) {
            return new TelnetIdentity[size];
        }
    };
}
