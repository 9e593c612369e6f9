/*
 * Snippet payload that names an existing server record both by id and by resource URI. Both
 * constructors that take an id derive the URI from it, so the two stay consistent; the no-argument
 * constructor leaves the URI null and the id 0.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetChangePasswordModel extends Snippet {

    @SerializedName("resource_uri")
    @Expose
    private String mResourceUri;
    @SerializedName("id")
    @Expose
    private long mIdOnServer;
    /**
     * Prefix shared by both constructors; the trailing slash is added after the id.
     */
    private final static String URI_RESOURCE = "/api/v2/terminal/snippet/";

    public SnippetChangePasswordModel() {
        super();
    }

    public SnippetChangePasswordModel(String label, String expression, long itemIdOnServer) {
        super(label, expression);
        this.mIdOnServer = itemIdOnServer;
        // Example: id 42 gives "/api/v2/terminal/snippet/42/"; Long.toString keeps the minus sign
        // of a negative id.
        this.mResourceUri = URI_RESOURCE + Long.toString(itemIdOnServer) + "/";
    }

    public SnippetChangePasswordModel(SnippetDBModel snippetDBModel, long idOnServer) {
        super(snippetDBModel);
        mIdOnServer = idOnServer;
        mResourceUri = URI_RESOURCE + Long.toString(idOnServer) + "/";
    }

    /**
     * Reads the URI before the id, matching writeToParcel; both follow the base label and
     * expression.
     */
    protected SnippetChangePasswordModel(Parcel in) {
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mResourceUri);
        dest.writeLong(mIdOnServer);
    }

    public static final Creator<SnippetChangePasswordModel> CREATOR = new Creator<SnippetChangePasswordModel>() {
        @Override
        public SnippetChangePasswordModel createFromParcel(Parcel in) {
            return new SnippetChangePasswordModel(in);
        }

        @Override
        public SnippetChangePasswordModel[] newArray(int size) {
            return new SnippetChangePasswordModel[size];
        }
    };
}
