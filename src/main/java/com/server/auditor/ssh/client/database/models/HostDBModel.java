/*
 * Holds one host row and converts it to and from ContentValues, with setters for editing and sync.
 * The cursor and full constructors always set the local config id, so their writes include
 * local_config_id; the three-field constructor does not, and toContentValues then leaves that
 * column out. The OS column is one string read through two enums: getOsName uses OsVersion names
 * and getOsModelType uses ConnectionIcon names, and both fall back when the text does not match.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.icons.ConnectionIcons;

/**
 * A row of hosts: title, address, OS icon, the ids of its group and of its SSH, Telnet and local
 * configs, and the dates of its last connection and last change.
 */
public class HostDBModel extends SyncableDBModel {

    private String mTitle;
    private String mIcon;
    private String mAddress;
    private String mOsName;
    private Long mSshConfigId;
    private Long mTelnetConfigId;
    private Long mLocalConfigId;
    private Long mGroupId;
    private String mRecentConnectionDate;
    private String mInteractionDate;
    // Unset on a host built from synced fields alone: its update keeps the stored local config.
    private boolean mLocalConfigKnown;

    public HostDBModel(String title, String icon, String address) {
        mTitle = title;
        mIcon = icon;
        mAddress = address;
    }

    public HostDBModel(String title, String icon, String address, Long sshConfigId, Long telnetConfigId,
                       Long localConfigId, Long groupId, String recentConnectionDate, String interactionDate) {
        this(title, icon, address);
        mSshConfigId = sshConfigId;
        mTelnetConfigId = telnetConfigId;
        // Going through the setter marks the local config as known even when the id is null, so a
        // null here clears the column on write.
        setLocalConfigId(localConfigId);
        mGroupId = groupId;
        mRecentConnectionDate = recentConnectionDate;
        mInteractionDate = interactionDate;
    }

    public HostDBModel(Cursor cursor) {
        super(cursor);
        mTitle = getString(cursor, "title");
        mIcon = getString(cursor, "icon");
        mAddress = getString(cursor, "address");
        mOsName = getString(cursor, "host_os");
        mSshConfigId = getLongOrNull(cursor, "ssh_config_id");
        mTelnetConfigId = getLongOrNull(cursor, "telnet_config_id");
        // Rows read from the database are marked the same way, so their writes always include
        // local_config_id.
        setLocalConfigId(getLongOrNull(cursor, "local_config_id"));
        mGroupId = getLongOrNull(cursor, "group_id");
        mRecentConnectionDate = getString(cursor, "recent_connection_date");
        mInteractionDate = getString(cursor, "interaction_date");
    }

    /**
     * Hosts keep no references to load, so this is the plain row model.
     */
    public static HostDBModel getHostDBModelWithExternalReferences(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    /**
     * The row id is written too when known, so a row copied into a rebuilt table keeps its id.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        if (mIdInDatabase > 0) {
            values.put("_id", mIdInDatabase);
        }
        values.put("title", mTitle);
        values.put("icon", mIcon);
        values.put("address", mAddress);
        values.put("host_os", mOsName);
        values.put("ssh_config_id", mSshConfigId);
        values.put("telnet_config_id", mTelnetConfigId);
        // Without this check a host built from synced fields alone would write NULL over the
        // stored local config id.
        if (mLocalConfigKnown) {
            values.put("local_config_id", mLocalConfigId);
        }
        values.put("group_id", mGroupId);
        values.put("recent_connection_date", mRecentConnectionDate);
        values.put("interaction_date", mInteractionDate);
        return values;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getIcon() {
        return mIcon;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    /**
     * The OS as named by older versions (an OsVersion name), or null when the stored name is none.
     */
    public ConnectionIcons.OsVersion getOsName() {
        try {
            // valueOf throws on any name that is not an OsVersion constant, and that case also
            // returns null.
            return mOsName == null ? null : ConnectionIcons.OsVersion.valueOf(mOsName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public ConnectionIcons.ConnectionIcon getOsModelType() {
        try {
            // A null or unmatched name gives none, so callers get an icon type instead of an
            // exception.
            return mOsName == null ? ConnectionIcons.ConnectionIcon.none : ConnectionIcons.ConnectionIcon.valueOf(mOsName);
        } catch (IllegalArgumentException e) {
            return ConnectionIcons.ConnectionIcon.none;
        }
    }

    public void setOsModelType(ConnectionIcons.ConnectionIcon osModelType) {
        // Stores the enum name, which getOsModelType reads back with valueOf.
        mOsName = osModelType.name();
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }

    public boolean hasSshConfig() {
        // A null id means the host has no SSH config; resetSshConfigId returns the host to that
        // state.
        return mSshConfigId != null;
    }

    public void resetSshConfigId() {
        mSshConfigId = null;
    }

    public Long getTelnetConfigId() {
        return mTelnetConfigId;
    }

    public void setTelnetConfigId(Long telnetConfigId) {
        mTelnetConfigId = telnetConfigId;
    }

    public boolean hasTelnetConfig() {
        return mTelnetConfigId != null;
    }

    public void resetTelnetConfigId() {
        mTelnetConfigId = null;
    }

    public Long getLocalConfigId() {
        return mLocalConfigId;
    }

    public void setLocalConfigId(Long localConfigId) {
        mLocalConfigId = localConfigId;
        // The flag is never cleared, so once it is set every later write includes local_config_id.
        mLocalConfigKnown = true;
    }

    public boolean hasLocalConfig() {
        return mLocalConfigId != null;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public void setGroupId(Long groupId) {
        mGroupId = groupId;
    }

    public void resetGroupId() {
        mGroupId = null;
    }

    public void setRecentConnectionDate(String recentConnectionDate) {
        mRecentConnectionDate = recentConnectionDate;
    }

    public String getInteractionDate() {
        return mInteractionDate;
    }

    public void setInteractionDate(String interactionDate) {
        mInteractionDate = interactionDate;
    }
}
