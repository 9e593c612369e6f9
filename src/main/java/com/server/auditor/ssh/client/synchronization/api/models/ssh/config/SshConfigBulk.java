/*
 * Builds the bulk-sync form of an SSH config, turning the identity and startup snippet database
 * ids into references and carrying the update time. The constructor consults AdapterRegistry for
 * the two database adapters and SyncServiceHelper for the identity sync state, so both must be
 * usable when it runs. Two transient flags record whether each reference came back as a String,
 * and the parcel writes them before the values so the Parcel constructor knows how to read each
 * one back.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

/**
 * SSH config for bulk sync. It links an identity and a startup snippet, and each link is either a
 * numeric remote id or an "<set>/<local id>" string.
 */
public class SshConfigBulk extends SshConfigWithoutForeign implements Parcelable {

    @SerializedName("identity")
    @Expose
    private Object mIdentityId;
    @SerializedName("startup_snippet")
    @Expose
    private Object mSnippetId;
    @SerializedName("updated_at")
    @Expose
    public String mUpdatedAt;
    /**
     * Gson skips transient fields, so the flags stay out of the JSON and only steer parcel reads.
     */
    private transient boolean mLocalIdentityId = false;
    private transient boolean mLocalSnippetId = false;

    /**
     * This constructor takes isCursorBlink before charset while the superclass takes charset
     * first; the super call swaps them back, and subclasses pass their arguments in this
     * constructor's order.
     */
    public SshConfigBulk(String colorScheme, Integer port, Integer fontSize, Boolean strictCheckHostKey,
                         Boolean useSshKey, Integer timeout, Boolean isPortForwarding, Integer keepAlivePackages,
                         Boolean isCursorBlink, String charset, Long identityId, Long snippetId, String updatedAt) {


        super(colorScheme, port, fontSize, strictCheckHostKey, useSshKey, timeout, isPortForwarding, keepAlivePackages, charset, isCursorBlink);

        mIdentityId = identityId;
        mSnippetId = snippetId;
        mUpdatedAt = updatedAt;

        // The ids are local ids: items without a server id yet are referenced as "<set>/<id>",
        // the others by their server id
        if (mIdentityId != null) {
            // Example: local identity id 7 of an identity not yet on the server becomes
            // "identity_set/7".
            mIdentityId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getIdentityDBAdapter(), "identity_set", identityId);
            // The flag follows the runtime type that reference returned, not the type of the input
            // id.
            mLocalIdentityId = mIdentityId instanceof String;
        }
        // Runs after the reference step, so when identities are not synced the link is dropped
        // whatever form it took, while mLocalIdentityId keeps its value; the snippet link has no
        // such check.
        if (!SyncServiceHelper.isIdentitySynced()){
            mIdentityId = null;
        }
        if (mSnippetId != null) {
            mSnippetId = BulkApiAdapter.reference(AdapterRegistry.getInstance().getSnippetDBAdapter(), "snippet_set", snippetId);
            mLocalSnippetId = mSnippetId instanceof String;
        }
    }

    public SshConfigBulk(Parcel in) {
        super(in);
        // Size 2 must match the array writeToParcel writes: the identity flag is index 0 and the
        // snippet flag index 1.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        mLocalIdentityId = booleans[0];
        mLocalSnippetId = booleans[1];
        if (mLocalIdentityId) {
            mIdentityId = in.readValue(String.class.getClassLoader());
        } else {
            mIdentityId = in.readValue(Long.class.getClassLoader());
        }
        if (mLocalSnippetId) {
            mSnippetId = in.readValue(String.class.getClassLoader());
        } else {
            mSnippetId = in.readValue(Long.class.getClassLoader());
        }
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(new boolean[]{mLocalIdentityId, mLocalSnippetId});
        dest.writeValue(mIdentityId);
        dest.writeValue(mSnippetId);
        dest.writeString(mUpdatedAt);
    }

    /**
     * Leaves mLocalIdentityId unchanged, so a later parcel write still uses the flag set in the
     * constructor.
     */
    public void setIdentityId(Object identityId) {
        this.mIdentityId = identityId;
    }

    public static final Creator<SshConfigBulk> CREATOR = new Creator<SshConfigBulk>() {
        @Override
        public SshConfigBulk createFromParcel(Parcel in) {
            return new SshConfigBulk(in);
        }

        @Override
        public SshConfigBulk[] newArray(int size) {
            return new SshConfigBulk[size];
        }
    };
}
