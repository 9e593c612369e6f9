/*
 * Builds an SSH config for sending, where the identity and startup snippet appear only as nullable
 * Long ids under the same JSON keys that SshConfigFullData reads as nested objects. It is created
 * either from explicit values or from a Parcel, and the Parcel layout adds the two ids after the
 * base class fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SshConfigWithForeign extends SshConfigWithoutForeign {

    @Expose
    @SerializedName(value = "identity")
    private Long mIdentityId;

    @Expose
    @SerializedName(value = "startup_snippet")
    private Long mStartupSnippetId;

    public SshConfigWithForeign() {
        super();
    }

    /**
     * Port, font size, timeout, keep-alive count and the flags are primitives here, so the base
     * class gets boxed values that are never null, while both ids may be null.
     */
    public SshConfigWithForeign(String colorScheme,
                                int port, int fontSize, boolean strictHostKeyCheck,
                                boolean useSshKey, int timeout,
                                boolean isForwardPorts, int keepAlivePackages,
                                String charset, boolean cursorBlink,
                                Long identityId, Long startupSnippetId) {
        super(colorScheme, port, fontSize, strictHostKeyCheck, useSshKey, timeout, isForwardPorts, keepAlivePackages, charset, cursorBlink);

        mIdentityId = identityId;
        mStartupSnippetId = startupSnippetId;
    }

    public SshConfigWithForeign(Parcel in) {
        // The base fields must be read before the two ids to match writeToParcel, which writes
        // them in that order.
        super(in);
        mIdentityId = (Long) in.readValue(Long.class.getClassLoader());
        mStartupSnippetId = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue is used so that a null id is written and read back as null rather than
        // failing.
        dest.writeValue(mIdentityId);
        dest.writeValue(mStartupSnippetId);
    }

    public Long getIdentityId() {
        return mIdentityId;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public static final Parcelable.Creator<SshConfigWithForeign> CREATOR = new Parcelable.Creator<SshConfigWithForeign>() {
        @Override
        public SshConfigWithForeign createFromParcel(Parcel source) {
            return new SshConfigWithForeign(source);
        }

        @Override
        public SshConfigWithForeign[] newArray(int size) {
            return new SshConfigWithForeign[size];
        }
    };
}
