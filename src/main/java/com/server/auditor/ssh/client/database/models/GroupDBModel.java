/*
 * Holds one group row, converts it to and from database columns, and resolves its SSH and Telnet
 * settings on demand. A group read from a cursor carries only config ids; getSshConfig and
 * getTelnetConfig fetch those config rows through AdapterRegistry on first call and cache the
 * converted properties. toContentValues writes only the ids, so properties set on the model reach
 * the database only through the matching id setters. Equality ignores row ids and compares title
 * and parent.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of group_t. The SSH and Telnet settings are kept by config id; the editor sets them as
 * properties, and a group read from the database loads them from its config ids when asked.
 */
public class GroupDBModel extends SyncableDBModel {

    private String mTitle;
    /**
     * The parent and config ids are nullable Longs, so a missing reference is kept as null and
     * written as NULL.
     */
    private Long mParentGroupId;
    private Long mSshConfigId;
    private Long mTelnetConfigId;

    private SshProperties mSshConfig;
    private TelnetProperties mTelnetConfig;
    /**
     * Kept in memory only: it is neither read from the cursor nor written by toContentValues.
     */
    private int mCountAllNestedHosts;

    /**
     * All ids start null, and no row fields are read.
     */
    public GroupDBModel(String title) {
        mTitle = title;
    }

    public GroupDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mParentGroupId = getLongOrNull(cursor, "parent_group_id");
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mTitle);
        // ContentValues stores a null Long as NULL, so an update with a null id clears that
        // column.
        values.put("parent_group_id", mParentGroupId);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Long getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(Long parentGroupId) {
        mParentGroupId = parentGroupId;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public SshProperties getSshConfig() {
        // Loads only when nothing is cached; if the config row is missing the result stays null,
        // and the lookup runs again on the next call.
        if (mSshConfig == null && mSshConfigId != null) {
            SshRemoteConfigDBModel config = AdapterRegistry.getInstance().getSshConfigDBAdapter()
                    .getItemByLocalId(mSshConfigId);
            mSshConfig = config == null ? null : config.convertToSshConfig();
        }
        return mSshConfig;
    }

    public void setSshConfig(SshProperties sshConfig) {
        // Replaces the cache without touching mSshConfigId, so the id and the properties can
        // disagree until the id setter is also called.
        mSshConfig = sshConfig;
    }

    public TelnetProperties getTelnetConfig() {
        if (mTelnetConfig == null && mTelnetConfigId != null) {
            TelnetRemoteConfigDBModel config = AdapterRegistry.getInstance().getTelnetConfigDBAdapter()
                    .getItemByLocalId(mTelnetConfigId);
            mTelnetConfig = config == null ? null : config.convertToTelnetConfig();
        }
        return mTelnetConfig;
    }

    public void setTelnetConfig(TelnetProperties telnetConfig) {
        mTelnetConfig = telnetConfig;
    }

    public int getCountAllNestedHosts() {
        return mCountAllNestedHosts;
    }

    public void setCountAllNestedHosts(int countAllNestedHosts) {
        mCountAllNestedHosts = countAllNestedHosts;
    }

    /**
     * Groups are the same when they have the same title under the same parent.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GroupDBModel)) {
            return false;
        }
        GroupDBModel other = (GroupDBModel) o;
        // E.g. two "Prod" groups under parent 3 are equal even with different row ids;
        // TextUtils.equals treats two null titles as equal.
        return TextUtils.equals(mTitle, other.mTitle)
                && (mParentGroupId == null ? other.mParentGroupId == null : mParentGroupId.equals(other.mParentGroupId));
    }

    @Override
    public int hashCode() {
        // Only the title is hashed; groups equal by title and parent always share a title, so
        // equal groups always get the same hash.
        return mTitle == null ? 0 : mTitle.hashCode();
    }
}
