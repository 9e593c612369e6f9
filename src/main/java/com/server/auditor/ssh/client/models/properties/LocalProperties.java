/*
 * Settings for a local session: the shared display properties plus a working directory and an
 * argument array. No remote lookups apply, so the by-id getters return fixed empty values, and
 * toDbModel turns the state into a LocalConfigDBModel. Parceling appends the directory and then
 * the arguments after the base fields.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.SnippetItem;

public class LocalProperties extends ConnectionProperties implements Parcelable {

    private String workingDirectory;
    private String[] arguments;

    public LocalProperties() {
        super(null, null, null, null, null);
    }

    public LocalProperties(String path) {
        super(null, null, null, null, null);
        this.workingDirectory = path;
    }

    /**
     * A non-empty argument string is split on runs of whitespace, so "-l  -c x" becomes three
     * entries; null or empty leaves arguments null. A leading space would produce an empty first
     * entry.
     */
    public LocalProperties(Long localId, String name, Integer port, String address,
                           SnippetItem snippet, String path, String arguments) {
        super(localId, name, port, address, snippet);
        this.workingDirectory = path;
        if (!TextUtils.isEmpty(arguments)) {
            this.arguments = arguments.split("\\s+");
        }
    }

    /**
     * The snippet is copied through its own copy constructor, while null is passed for the
     * argument string, so the copy has no arguments.
     */
    public LocalProperties(LocalProperties properties) {
        this(properties.localId, properties.name, properties.port, properties.address,
             properties.getSnippet() != null ? new SnippetItem(properties.getSnippet()) : null, properties.getWorkingDirectory(), null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(workingDirectory);
        dest.writeStringArray(arguments);
    }

    /**
     * Ignores the id: name and address give an empty string and port gives null.
     */
    @Override
    public String getNameById(Long id) {
        return "";
    }

    @Override
    public Integer getPortById(Long id) {
        return null;
    }

    @Override
    public String getAddressById(Long id) {
        return "";
    }

    protected LocalProperties(Parcel source) {
        super(source);
        workingDirectory = source.readString();
        arguments = source.createStringArray();
    }

    public static final Creator<LocalProperties> CREATOR = new Creator<LocalProperties>() {

        public LocalProperties createFromParcel(Parcel source) {
            return new LocalProperties(source);
        }

        public LocalProperties[] newArray(int size) {
            return new LocalProperties[size];
        }
    };

    /**
     * Per the base class naming, port carries the font size, name the colour scheme and address
     * the charset; a missing snippet gives a null id.
     */
    public LocalConfigDBModel toDbModel() {
        return new LocalConfigDBModel(port, name, address,
                snippet == null ? null : snippet.getId(), workingDirectory, arguments);
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String[] getArguments() {
        return arguments;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }
}
