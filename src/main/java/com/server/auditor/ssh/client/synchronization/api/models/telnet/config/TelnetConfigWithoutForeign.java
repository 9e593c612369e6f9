/*
 * Holds the color scheme, port, font size, cursor blink flag and charset that the telnet config
 * sync models share, and fixes the start of their Parcel layout. The value constructor normalizes
 * its input: a non-empty color scheme becomes lower case and a null charset becomes an empty
 * string. Subclasses call the Parcel constructor and writeToParcel first and then append their own
 * fields, so the order here decides where every subclass field sits.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Telnet config fields shared by the sync API models, without foreign references.
 */
public abstract class TelnetConfigWithoutForeign implements Parcelable {

    @Expose
    @SerializedName(value = "color_scheme")
    private String mColorScheme;

    @Expose
    @SerializedName(value = "port")
    private Integer mPort;

    @Expose
    @SerializedName(value = "font_size")
    private Integer mFontSize;

    @Expose
    @SerializedName(value = "cursor_blink")
    private Boolean mCursorBlink;
    
    @Expose
    @SerializedName(value = "charset")
    private String mCharset;

    /**
     * Example: ("Monokai", 23, 12, null, true) stores "monokai" and charset ""; a null or empty
     * scheme is kept as given.
     */
    public TelnetConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize, String charset, Boolean cursorBlink) {
        mColorScheme = colorScheme;
        // color scheme is always kept in lower case
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        this.mPort = port;
        this.mFontSize = fontSize;
        if (charset == null) {
            mCharset = "";
        } else {
            mCharset = charset;
        }
        this.mCursorBlink = cursorBlink;
    }

    public TelnetConfigWithoutForeign(Parcel in) {
        mColorScheme = in.readString();
        // Lowercases again so instances made without the value constructor also come back
        // normalized; charset gets no default here, so a null charset stays null.
        if (!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mCharset = in.readString();
        // readValue brings back null for boxed fields that were null when written.
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes scheme, charset, port, font size, then blink, which is not the constructor's
        // order; the Parcel constructor must read in this same sequence.
        dest.writeString(mColorScheme);
        dest.writeString(mCharset);
        dest.writeValue(mPort);
        dest.writeValue(mFontSize);
        dest.writeValue(mCursorBlink);
    }

    public TelnetConfigWithoutForeign() {
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public Integer getPort() {
        return mPort;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public String getCharset() {
        return mCharset;
    }
}
