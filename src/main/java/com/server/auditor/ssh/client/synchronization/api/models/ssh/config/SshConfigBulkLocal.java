/*
 * Bulk SSH config item that identifies itself by its database id under "local_id". BULK_CREATOR
 * reads every setting from an SshRemoteConfigDBModel, converts the color scheme with
 * VariablesConverter, and passes the raw identity and startup snippet ids on for SshConfigBulk to
 * turn into references. The parcel adds this id after everything SshConfigBulk writes.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class SshConfigBulkLocal extends SshConfigBulk implements Parcelable {

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public SshConfigBulkLocal(String colorScheme, Integer port, Integer fontSize, Boolean strictCheckHostKey, Boolean useSshKey,
                              Integer timeout, Boolean isPortForwarding, Integer keepAlivePackages, String charset, Boolean isCursorBlink,
                              Long identityId, Long snippetId, Long id, String updatedAt) {
        // Forwards isCursorBlink ahead of charset because the SshConfigBulk constructor expects
        // that order, even though this constructor receives charset first.
        super(colorScheme, port, fontSize, strictCheckHostKey, useSshKey, timeout, isPortForwarding, keepAlivePackages,
                isCursorBlink, charset, identityId, snippetId, updatedAt);
        this.mId = id;
    }

    public SshConfigBulkLocal(Parcel in) {
        super(in);
        mId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeLong unboxes mId, so a null local id throws NullPointerException when parcelled.
        dest.writeLong(mId);
    }

    public static final Creator<SshConfigBulkLocal> CREATOR = new Creator<SshConfigBulkLocal>() {
        @Override
        public SshConfigBulkLocal createFromParcel(Parcel in) {
            return new SshConfigBulkLocal(in);
        }

        @Override
        public SshConfigBulkLocal[] newArray(int size) {
            return new SshConfigBulkLocal[size];
        }
    };

    public static final BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<SshConfigBulk, SshRemoteConfigDBModel>() {

                @Override
                public SshConfigBulk createItem(SshRemoteConfigDBModel dbModel) {
                    // A null model throws NullPointerException here rather than at a getter.
                    Validate.notNull(dbModel);
                    // Arguments follow this class's constructor: charset before isCursorBlink,
                    // then identity, snippet, database id and update time. Swapping two Boolean or
                    // two Long arguments still compiles, so the order must be checked by eye.
                    return new SshConfigBulkLocal(
                            VariablesConverter.deconvertToAPIColorScheme(dbModel.getColorScheme()),
                            dbModel.getPort(), dbModel.getFontSize(), dbModel.isStrictCheckHostKey(), dbModel.isUseSshKey(), dbModel.getTimeout(),
                            dbModel.isIsPortForwarding(), dbModel.getKeepAlivePackages(), dbModel.getCharset(), dbModel.isIsCursorBlink(),
                            dbModel.getIdentityId(), dbModel.getStartupSnippetId(), dbModel.getIdInDatabase(), dbModel.getUpdatedAtTime());
                }
            };
}
