/*
 * Represents a tag carrying its server id together with a resource URI derived from that id, both
 * exposed to Gson. Either data constructor sets the two fields, from explicit values or from a
 * TagDBModel. For parcelling, the Tag fields come first, then the URI string, then the id.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagChangePasswordModel extends Tag {
    /**
     * This is the prefix for mResourceUri. The id and a trailing slash are appended to it.
     */
    private static final String URI_RESOURCE = "/api/v2/terminal/tag/";

    @Expose
    @SerializedName("id")
    private int mIdOnServer;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    /**
     * Leaves mIdOnServer at 0 and mResourceUri at null.
     */
    public TagChangePasswordModel() {
    }

    public TagChangePasswordModel(String title, int idOnServer, String updatedAt) {
        super(title, updatedAt);

        mIdOnServer = idOnServer;
        // Example: an idOnServer of 42 gives "/api/v2/terminal/tag/42/". The other constructor
        // builds the URI the same way, so a change to the format must be made in both.
        mResourceUri = URI_RESOURCE + Integer.toString(idOnServer) + "/";
    }

    public TagChangePasswordModel(Parcel in) {
        super(in);
        // The URI is read before the id, matching writeToParcel, which writes the string first and
        // the int after it.
        mResourceUri = in.readString();
        mIdOnServer = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TagChangePasswordModel(TagDBModel tagOrigin, int identifier) {
        super(tagOrigin);

        mIdOnServer = identifier;
        mResourceUri = URI_RESOURCE + Integer.toString(identifier) + "/";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mResourceUri);
        dest.writeInt(mIdOnServer);
    }

    public static final Creator<TagChangePasswordModel> CREATOR
            = new Creator<TagChangePasswordModel>() {
        @Override
        public TagChangePasswordModel createFromParcel(Parcel in) {
            return new TagChangePasswordModel(in);
        }

        @Override
        public TagChangePasswordModel[] newArray(int size) {
            return new TagChangePasswordModel[size];
        }
    };
}
