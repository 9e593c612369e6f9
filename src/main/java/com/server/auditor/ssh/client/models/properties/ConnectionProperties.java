package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Shared fields of every connection kind. Parcel read and write order must match field for field,
 * here and in every subclass.
 */
public abstract class ConnectionProperties implements Parcelable, Cloneable {

    protected Long localId = null;
    protected String name;
    protected Integer port;
    protected String address;
    protected SnippetItem snippet;

    /**
     * Reads in the same order writeToParcel writes: snippet, localId, name, port, address.
     */
    protected ConnectionProperties(Parcel source) {
        snippet = source.readParcelable(SnippetItem.class.getClassLoader());
        localId = (Long) source.readValue(Long.class.getClassLoader());
        name = source.readString();
        port = (Integer) source.readValue(Integer.class.getClassLoader());
        address = source.readString();
    }

    protected ConnectionProperties(Long localId, String name, Integer port, String address, SnippetItem snippet) {
        this.localId = localId;
        this.name = name;
        this.port = port;
        this.address = address;
        this.snippet = snippet;
    }

    public Long getLocalId() {
        return localId;
    }

    public abstract String getNameById(Long id);

    public abstract Integer getPortById(Long id);

    public abstract String getAddressById(Long id);

    /**
     * The fields keep other names than what they hold: name is the colour scheme, port the font
     * size and address the charset.
     */
    public String getColorScheme() {
        // A stored name of "Default" in any letter case reads as null, so callers see it the same
        // as no colour scheme.
        return name == null || name.equalsIgnoreCase("Default") ? null : name;
    }

    public void setColorScheme(String colorScheme) {
        this.name = colorScheme;
    }

    public Integer getFontSize() {
        return port;
    }

    public void setFontSize(Integer fontSize) {
        port = fontSize;
    }

    public String getCharset() {
        return address;
    }

    public void setCharset(String charset) {
        address = charset;
    }

    public SnippetItem getSnippet() {
        return snippet;
    }

    public void setSnippet(SnippetItem snippet) {
        this.snippet = snippet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(snippet, 0);
        // writeValue keeps a null localId or port distinct from zero; writeInt could not.
        dest.writeValue(localId);
        dest.writeString(name);
        dest.writeValue(port);
        dest.writeString(address);

    }

    /**
     * Fills only fields that are blank here, so values set on this object always win. A port of 0
     * counts as unset. The name is taken through getColorScheme, so "Default" is not copied.
     */
    public void mergeWith(@NonNull ConnectionProperties deserialized) {
        if (TextUtils.isEmpty(address)) {
            address = deserialized.getCharset();
        }
        if (port == null || port == 0) {
            port = deserialized.getFontSize();
        }
        if (TextUtils.isEmpty(name)) {
            name = deserialized.getColorScheme();
        }
        if (snippet == null) {
            snippet = deserialized.getSnippet();
        }
    }
}
