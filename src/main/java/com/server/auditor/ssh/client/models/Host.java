/*
 * Models one saved connection target (SSH, telnet, local shell or a mix) and passes it between
 * Android components as a Parcelable. Which of the three property objects are non-null decides the
 * connection type in getItem. getActiveProperties, getUri and isSameConnection all branch on that
 * type. Color scheme, font size and charset are read from whichever single property object is
 * active. The host can be turned into a HostDBModel, either as a new model or by filling an
 * existing one, and copy gives an instance with its own property objects.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.util.LocalUriHolder;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionScope;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;

import org.apache.commons.lang3.Validate;

/**
 * The connection type is never stored; it is recomputed from the property fields on each call, so
 * setting or clearing a property object changes the type at once.
 */
public class Host implements Connection {

    private String title;
    private String address;
    private SshProperties sshProperties;
    private LocalProperties localProperties;
    private TelnetProperties telnetProperties;
    private ConnectionIcons.ConnectionIcon kind;
    private GroupDBModel group;
    private String uuid;
    private String remoteId;
    /**
     * dbId is boxed so it can be null; outside the parcel path only the ten-argument constructor
     * sets it.
     */
    private Long dbId;
    private long timestamp;

    @Override
    public Connection getCopy() {
        return copy();
    }

    public Host(String address,
                String title,
                SshProperties sshProperties,
                TelnetProperties telnetProperties,
                LocalProperties localProperties,
                GroupDBModel group,
                String kind,
                long timestamp,
                String uuid,
                String remoteId) {
        // Runs the seven-argument constructor first, so the address check and icon lookup happen
        // before the ids are assigned.
        this(address, title, sshProperties, telnetProperties, localProperties, group, kind);
        // dbId and timestamp both receive the timestamp argument, so getLocalId and getItemId
        // return the same number for a host built here.
        this.dbId = timestamp;
        this.timestamp = timestamp;
        this.uuid = uuid;
        this.remoteId = remoteId;
    }

    public Host(String address,
                String title,
                SshProperties sshProperties,
                TelnetProperties telnetProperties,
                LocalProperties localProperties,
                GroupDBModel group,
                String kind) {
        // address is checked for null before anything else in every public constructor.
        Validate.notNull(address);
        this.address = address;
        this.title = title;
        this.sshProperties = sshProperties;
        this.localProperties = localProperties;
        this.telnetProperties = telnetProperties;
        // Enum valueOf needs an exact constant name: an unknown name throws
        // IllegalArgumentException and a null one throws NullPointerException, which is why copy
        // passes kind.name().
        this.kind = ConnectionIcons.ConnectionIcon.valueOf(kind);
        this.group = group;
    }

    public Host(String address, String title, SshProperties sshProperties) {
        Validate.notNull(address);
        this.address = address;
        this.title = title;
        this.sshProperties = sshProperties;
        this.kind = ConnectionIcons.ConnectionIcon.none;
    }

    public Host(String address, String title, LocalProperties localProperties) {
        Validate.notNull(address);
        this.address = address;
        this.title = title;
        this.localProperties = localProperties;
        // A local-only host gets the android icon rather than none.
        this.kind = ConnectionIcons.ConnectionIcon.android;
    }

    public Host(String address, String title, SshProperties sshProperties, TelnetProperties telnetProperties, LocalProperties localProperties, GroupDBModel group) {
        Validate.notNull(address);
        this.address = address;
        this.title = title;
        this.sshProperties = sshProperties;
        this.telnetProperties = telnetProperties;
        this.localProperties = localProperties;
        this.kind = ConnectionIcons.ConnectionIcon.none;
        this.group = group;
    }

    public Host(String address) {
        Validate.notNull(address);
        this.address = address;
        this.kind = ConnectionIcons.ConnectionIcon.none;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, and changing one side alone
     * shifts every later read. The group is not in the parcel, so a host rebuilt here has a null
     * group.
     */
    protected Host(Parcel in) {
        title = in.readString();
        address = in.readString();
        sshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        localProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        telnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        uuid = in.readString();
        remoteId = in.readString();
        dbId = (Long) in.readValue(Long.class.getClassLoader());
        timestamp = in.readLong();

        int kindIndex = in.readInt();
        // -1 marks a null kind; any other value is an ordinal, so the writer and the reader must
        // share the same enum constant order.
        kind = kindIndex == -1 ? null : ConnectionIcons.ConnectionIcon.values()[kindIndex];
    }

    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    public String getDisplayName() {
        return TextUtils.isEmpty(title) ? address : title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    /**
     * Goes through the active properties; null when the host is both SSH and telnet or neither.
     */
    @Override
    public String getColorScheme() {
        ConnectionProperties connectionProperties = getActiveProperties();
        return connectionProperties == null ? null : connectionProperties.getColorScheme();
    }

    @Override
    @Nullable
    public Integer getFontSize() {
        ConnectionProperties connectionProperties = getActiveProperties();
        // A font size of 0 is treated the same as no font size and returned as null.
        return connectionProperties == null ? null : (connectionProperties.getFontSize() == null || connectionProperties.getFontSize() == 0) ? null : connectionProperties.getFontSize();
    }

    @Override
    @Nullable
    public String getCharset() {
        ConnectionProperties connectionProperties = getActiveProperties();
        return connectionProperties == null ? null : connectionProperties.getCharset();
    }

    @Override
    public Long getLocalId() {
        return dbId;
    }

    @Nullable
    @Override
    public URI getUri() {
        // Local wins over the other types in getItem, so a host with both local and SSH properties
        // returns the local URI.
        switch (getItem()) {
            case local:
                return LocalUriHolder.getLocalUri();
            case ssh:
            // none and both_ssh_telnet fall through to the SSH branch, so a host with both
            // protocols is addressed by SSH; with no SSH properties, the username and port passed
            // are null.
            case none:
            case both_ssh_telnet:
                SshProperties sshProps = getSshProperties();
                String destination = sshProps != null ? sshProps.getIdentityUsername() : null;
                Integer port = sshProps != null ? sshProps.getRemotePort() : null;
                return UriUtils.makeSshUri2(destination, getAddress(), port);
            case telnet:
                TelnetProperties telnetProps = getTelnetProperties();
                if (telnetProps == null) return null;
                // A null or empty telnet username is passed as an empty string rather than null.
                String telnetDestination = !TextUtils.isEmpty(telnetProps.getIdentityUsername()) ? telnetProps.getIdentityUsername() : "";
                return UriUtils.makeTelnetUri2(getAddress(), telnetDestination, telnetProps.getRemotePort());
        }
        return null;
    }

    /**
     * Only the three single types map to a property object; both_ssh_telnet and none leave the
     * result null.
     */
    public ConnectionProperties getActiveProperties() {
        ConnectionProperties connectionProperties = null;
        switch (getItem()) {
            case ssh:
                connectionProperties = sshProperties;
                break;
            case telnet:
                connectionProperties = telnetProperties;
                break;
            case local:
                connectionProperties = localProperties;
                break;
        }
        return connectionProperties;
    }

    @Override
    public void applyProperties(ConnectionType item, ConnectionProperties properties) {
        switch (item) {
            case ssh:
                sshProperties = (SshProperties) properties;
                break;

            case telnet:
                telnetProperties = (TelnetProperties) properties;
                break;

            case local:
                localProperties = (LocalProperties) properties;
                break;
        }
    }

    @Override
    public void setItem(ConnectionType item) {

    }

    @Override
    public ConnectionType getItem() {
        // Checks run in priority order: local, then both, then each single protocol. For example,
        // SSH and telnet set with local null gives both_ssh_telnet, and adding local properties
        // turns it into local.
        if (localProperties != null) {
            return ConnectionType.local;
        }
        if (sshProperties != null && telnetProperties != null) {
            return ConnectionType.both_ssh_telnet;
        }
        if (sshProperties != null) {
            return ConnectionType.ssh;
        }
        if (telnetProperties != null) {
            return ConnectionType.telnet;
        }
        return ConnectionType.none;
    }

    @Override
    public ConnectionScope getListItem() {
        // Any host with local properties is local in scope; every other host, including one with
        // no properties, counts as remote.
        if (localProperties != null) {
            return ConnectionScope.local;
        }
        return ConnectionScope.remote;
    }

    @Override
    public boolean isSameConnection(Connection connection) {
        boolean isSameConnection = false;
        if (connection != null && connection.getItem() == this.getItem()) {
            switch (this.getItem()) {
                case ssh:
                    SshProperties thisSsh = this.getSshProperties();
                    SshProperties cSsh = connection.getSshProperties();
                    // Only for the ssh type: both sides must have SSH properties or both must lack
                    // them, and their identities must be equal or both null; any mismatch returns
                    // false at once.
                    if ((thisSsh != null) ? ((cSsh == null) || (thisSsh.getIdentity() != null ? !thisSsh.getIdentity().equals(cSsh.getIdentity()) : cSsh.getIdentity() != null)) : cSsh != null) {
                        return isSameConnection;
                    }
            }
            // A null URI on this side skips the URI check, leaving only the address comparison.
            if (this.getUri() == null || this.getUri().equals(connection.getUri())) {
                // Even when the URIs match, the address strings must be equal under String.equals,
                // which is case-sensitive.
                isSameConnection = this.getAddress().equals(connection.getAddress());
            }
        }
        return isSameConnection;
    }

    @Override
    public long getItemId() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public GroupDBModel getGroup() {
        return group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(address);
        dest.writeParcelable(sshProperties, flags);
        dest.writeParcelable(localProperties, flags);
        dest.writeParcelable(telnetProperties, flags);
        dest.writeString(uuid);
        dest.writeString(remoteId);
        dest.writeValue(dbId);
        dest.writeLong(timestamp);
        dest.writeInt(kind == null ? -1 : kind.ordinal());
    }

    @Override
    public SshProperties getSshProperties() {
        return sshProperties;
    }

    @Override
    public TelnetProperties getTelnetProperties() {
        return telnetProperties;
    }

    @Override
    public LocalProperties getLocalProperties() {
        return localProperties;
    }

    @Override
    public ConnectionIcons.ConnectionIcon getConnectionInfo() {
        return kind;
    }

    public HostDBModel toDatabaseModel(
            Long sshModelId,
            Long groupId,
            Long portForwardingRuleId,
            Long telnetIdentityId,
            String uuid,
            String remoteId) {

        // The second argument is always an empty string, and the host's own group field is not
        // read here; groupId and the other ids come only from the arguments.
        return new HostDBModel(
                title,
                "",
                address,
                sshModelId,
                groupId,
                portForwardingRuleId,
                telnetIdentityId,
                uuid,
                remoteId
        );
    }

    /**
     * Mutates and returns the model passed in, updating only the title, address and group id; its
     * other values are kept. A host with no group clears the stored group id.
     */
    public HostDBModel fillDatabaseModel(HostDBModel hostById) {
        hostById.setTitle(title);
        hostById.setAddress(address);
        if (group != null)
            hostById.setGroupId(group.getIdInDatabase());
        else
            hostById.setGroupId(null);
        return hostById;
    }

    @Override
    public SshProperties getRemoteSshProperties() {
        // When SSH properties are absent, a new empty object is returned but not stored, so edits
        // to it reach this host only if passed back through applyProperties.
        return (sshProperties == null) ? new SshProperties() : sshProperties;
    }

    @Override
    public TelnetProperties getRemoteTelnetProperties() {
        return (telnetProperties == null) ? new TelnetProperties() : telnetProperties;
    }

    public String getUuid() {
        return uuid;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    /**
     * New property objects are built from the current ones so the copy does not share them, while
     * the group reference is shared. Going through the ten-argument constructor sets dbId from
     * timestamp.
     */
    public Host copy() {
        return new Host(
                this.address,
                this.title,
                this.sshProperties != null ? new SshProperties(this.sshProperties) : null,
                this.telnetProperties != null ? new TelnetProperties(this.telnetProperties) : null,
                this.localProperties != null ? new LocalProperties(this.localProperties) : null,
                this.group,
                this.kind.name(),
                this.timestamp,
                this.uuid,
                this.remoteId
        );
    }
}
