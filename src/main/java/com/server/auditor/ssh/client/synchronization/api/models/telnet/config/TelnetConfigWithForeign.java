/*
 * Concrete telnet config that adds no fields to its base, so its Parcel layout is exactly the
 * base's and CREATOR can rebuild it. The int/boolean constructor boxes its arguments into the
 * base's nullable fields, while the no-argument constructor leaves every field null.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;

/**
 * Parcelable telnet config with the shared fields of TelnetConfigWithoutForeign.
 */
public class TelnetConfigWithForeign extends TelnetConfigWithoutForeign {

    public TelnetConfigWithForeign(String colorScheme, int port, int fontSize, String charset, boolean cursorBlink) {
        super(colorScheme, port, fontSize, charset, cursorBlink);
    }

    public TelnetConfigWithForeign(Parcel in) {
        super(in);
    }

    public TelnetConfigWithForeign() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing after the base fields, so the data written here is just the base layout.
        super.writeToParcel(dest, flags);
    }

    public static final Creator<TelnetConfigWithForeign> CREATOR = new Creator<TelnetConfigWithForeign>() {
        @Override
        public TelnetConfigWithForeign createFromParcel(Parcel in) {
            return new TelnetConfigWithForeign(in);
        }

        @Override
        public TelnetConfigWithForeign[] newArray(int size) {
            return new TelnetConfigWithForeign[size];
        }
    };
}
