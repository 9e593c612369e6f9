/*
 * Holds the SSH config fields shared by the config models and maps them to their JSON keys for
 * Gson. Every field is a wrapper type or a String, so null can mean "not set". Subclasses call one
 * of the two constructors and then read or write their own extra fields after these, in the order
 * fixed by writeToParcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Its Parcel order differs from the field order: color scheme, charset, then the four integers,
 * then the four flags.
 */
public abstract class SshConfigWithoutForeign implements Parcelable {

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
    @SerializedName(value = "strict_host_key_check")
    private Boolean mStrictHostKeyCheck;

    @Expose
    @SerializedName(value = "use_ssh_key")
    private Boolean mUseSshKey;

    @Expose
    @SerializedName(value = "timeout")
    private Integer mTimeout;

    @Expose
    @SerializedName(value = "is_forward_ports")
    private Boolean mIsForwardPorts;

    @Expose
    @SerializedName(value = "keep_alive_packages")
    private Integer mKeepAlivePackages;

    @Expose
    @SerializedName(value = "charset")
    private String mCharset;

    @Expose
    @SerializedName(value = "cursor_blink")
    private Boolean mCursorBlink;

    /**
     * Leaves every field null, which is the state Gson starts from before it fills the fields
     * found in the JSON.
     */
    public SshConfigWithoutForeign() {}

    public SshConfigWithoutForeign(String colorScheme, Integer port, Integer fontSize,
                                   Boolean strictHostKeyCheck, Boolean useSshKey, Integer timeout,
                                   Boolean isForwardPorts, Integer keepAlivePackages, String charset, Boolean cursorBlink) {
        mColorScheme = colorScheme;
        // TextUtils.isEmpty covers both null and "", so lowercasing only runs on real text, for
        // example "Monokai" becomes "monokai"; toLowerCase uses the device's default locale.
        if(!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mPort = port;
        mFontSize = fontSize;
        mStrictHostKeyCheck = strictHostKeyCheck;
        mUseSshKey = useSshKey;
        mTimeout = timeout;
        mIsForwardPorts = isForwardPorts;
        mKeepAlivePackages = keepAlivePackages;
        // A null charset is stored as "", so after this constructor getCharset never returns null;
        // the Parcel constructor does not apply this default.
        mCharset = charset != null ? charset : "";
        mCursorBlink = cursorBlink;
    }

    public SshConfigWithoutForeign(Parcel in) {
        mColorScheme = in.readString();
        // The color scheme is lowercased again when read from a parcel, so an unmodified value
        // from any source ends up lowercase.
        if(!TextUtils.isEmpty(mColorScheme)) {
            mColorScheme = mColorScheme.toLowerCase();
        }
        mCharset = in.readString();
        // readValue is used for the wrapper fields so that null values written by writeValue come
        // back as null.
        mPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mFontSize = (Integer) in.readValue(Integer.class.getClassLoader());
        mTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        mKeepAlivePackages = (Integer) in.readValue(Integer.class.getClassLoader());
        mStrictHostKeyCheck = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mUseSshKey = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mIsForwardPorts = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeString(mCharset);
        dest.writeValue(mPort);
        dest.writeValue(mFontSize);
        dest.writeValue(mTimeout);
        dest.writeValue(mKeepAlivePackages);
        dest.writeValue(mStrictHostKeyCheck);
        dest.writeValue(mUseSshKey);
        dest.writeValue(mIsForwardPorts);
        dest.writeValue(mCursorBlink);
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

    public Boolean isStrictHostKeyCheck() {
        return mStrictHostKeyCheck;
    }

    public Boolean isUseSshKey() {
        return mUseSshKey;
    }

    public Integer getTimeout() {
        return mTimeout;
    }

    public Boolean isIsForwardPorts() {
        return mIsForwardPorts;
    }

    public Integer getKeepAlivePackages() {
        return mKeepAlivePackages;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }

    public String getCharset() {
        return mCharset;
    }
}
