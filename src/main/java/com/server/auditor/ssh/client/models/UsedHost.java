/*
 * Builds a connection entry from a history row and one of its date rows, decrypting stored
 * passwords and resolving snippet and SSH key ids through the adapter registry into per-protocol
 * property objects. The type chosen at construction selects which of the three property holders is
 * active, and font size, color scheme, charset and URI are read through that holder. Instances
 * travel between Android components as Parcels, with writeToParcel and the Parcel constructor
 * sharing one field order. Entries are compared by protocol, SSH identity, URI and address rather
 * than by database ids.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.fragments.history.ConnectState;
import com.server.auditor.ssh.client.icons.ConnectionIcons.ConnectionIcon;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionScope;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.PropertiesListener;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.LocalUriHolder;
import com.server.auditor.ssh.client.util.UriUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class UsedHost implements Connection {

    /**
     * One cipher instance is shared by every UsedHost and is used to decrypt stored SSH and Telnet
     * passwords.
     */
    private static Cryptor cipher = new ContextEncryptor();

    /**
     * Parcelable requires this creator, and it delegates to the Parcel constructor, so the read
     * order there governs decoding.
     */
    public static final Parcelable.Creator<UsedHost> CREATOR = new Parcelable.Creator<UsedHost>() {
        @Override
        public UsedHost createFromParcel(Parcel in) {
            return new UsedHost(in);
        }

        @Override
        public UsedHost[] newArray(int size) {
            return new UsedHost[size];
        }
    };
    /**
     * The creation time is taken from the date row and is final, so copy and the Parcel
     * constructor must pass it through.
     */
    private final String createdAt;
    private long historyId;
    /**
     * This is the id of the date row this entry was built from; getItemId returns it, and
     * getLastDateId falls back to it when dateIds is empty.
     */
    private long datesId = 0;
    private List<Long> dateIds = new ArrayList<>();
    /**
     * This is the local id of the linked saved host; null means no link, which hasHostId reports.
     */
    private Long hostId;
    private ConnectionType type;
    /**
     * Each constructor sets this once; when built from history it is local for the local type and
     * remote for every other type.
     */
    private final ConnectionScope scope;
    private SshProperties sshProperties;
    private LocalProperties localProperties;
    private TelnetProperties telnetProperties;
    private boolean favorite;
    private ConnectionIcon hostOs;
    private String title;
    private String host;
    private ConnectState status;
    private String errorMessage = null;

    /**
     * Fields are read in exactly the order writeToParcel writes them, and reordering either side
     * desynchronizes every later read. A -1 int marks a null enum and any other value is an
     * ordinal, so the enum constants must keep their order between write and read. dateIds and
     * favorite are not in the Parcel, so they come back as an empty list and false.
     */
    protected UsedHost(Parcel in) {
        int tmpType = in.readInt();
        type = tmpType == -1 ? null : ConnectionType.values()[tmpType];
        int tmpScope = in.readInt();
        scope = tmpScope == -1 ? null : ConnectionScope.values()[tmpScope];
        createdAt = in.readString();
        datesId = in.readLong();
        historyId = in.readLong();
        sshProperties = in.readParcelable(SshProperties.class.getClassLoader());
        localProperties = in.readParcelable(LocalProperties.class.getClassLoader());
        telnetProperties = in.readParcelable(TelnetProperties.class.getClassLoader());
        // readValue can restore a null hostId, which a plain readLong could not.
        hostId = (Long) in.readValue(Long.class.getClassLoader());
        int tmpHostOs = in.readInt();
        hostOs = tmpHostOs == -1 ? null : ConnectionIcon.values()[tmpHostOs];
        title = in.readString();
        host = in.readString();
        int tmpStatus = in.readInt();
        status = tmpStatus == -1 ? null : ConnectState.values()[tmpStatus];
        errorMessage = in.readString();
    }

    /**
     * type must be set before loadFromHistory, whose switch picks the protocol settings from it.
     * The stored connection type string must exactly match a ConnectionType constant name, or
     * valueOf throws IllegalArgumentException.
     */
    public UsedHost(HistoryDBModel historyDBModel, HistoryDatesDBModel datesModel) {
        type = ConnectionType.valueOf(historyDBModel.getConnectionType());
        if (type == ConnectionType.local) {
            scope = ConnectionScope.local;
        } else {
            scope = ConnectionScope.remote;
        }
        createdAt = datesModel.getCreatedAt();
        datesId = datesModel.getId();
        historyId = historyDBModel.getId();
        loadFromHistory(historyDBModel, datesModel);
    }

    /**
     * copy uses this constructor, and it assigns the given property objects by reference without
     * creating new ones.
     */
    private UsedHost(ConnectionType protocol, ConnectionScope connectionScope, String title, String name,
                     SshProperties sshProperties, LocalProperties localProperties, TelnetProperties telnetProperties, Long host_id,
                     ConnectionIcon hostOs, String createdAt, Long datedId, Long historyId) {
        type = protocol;
        scope = connectionScope;
        this.title = title;
        host = name;
        this.sshProperties = sshProperties;
        this.localProperties = localProperties;
        this.telnetProperties = telnetProperties;
        this.hostId = host_id;
        this.hostOs = hostOs;
        this.createdAt = createdAt;
        this.datesId = datedId;
        this.historyId = historyId;
    }

    /**
     * Returns the holder matching the current type, which is null if that holder was never set. A
     * null type makes the switch throw NullPointerException.
     */
    private ConnectionProperties getActiveProperties() {
        ConnectionProperties properties = null;
        ConnectionType type = getItem();
        switch (type) {
            case local:
                properties = localProperties;
                break;
            case ssh:
                properties = sshProperties;
                break;
            case telnet:
                properties = telnetProperties;
                break;
        }
        return properties;
    }


    public ConnectState getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * All three property holders are created fresh, but only the one matching type is filled from
     * the row, so the other two keep their default values.
     */
    private void loadFromHistory(HistoryDBModel model, HistoryDatesDBModel datesModel) {
        title = model.getTitle();
        host = model.getHost();
        if (!TextUtils.isEmpty(datesModel.getHostOsName())) {
            // A non-empty OS name must match a ConnectionIcon constant or valueOf throws, while an
            // empty or null name maps to none.
            hostOs = ConnectionIcon.valueOf(datesModel.getHostOsName());
        } else {
            hostOs = ConnectionIcon.none;
        }
        hostId = datesModel.getHostId();
        sshProperties = new SshProperties();
        localProperties = new LocalProperties();
        telnetProperties = new TelnetProperties();
        // The stored status is an ordinal index into ConnectState, so a value outside 0 to
        // values().length - 1 throws ArrayIndexOutOfBoundsException.
        status = ConnectState.values()[datesModel.getStatus()];
        errorMessage = datesModel.getErrorMessage();

        switch (type) {
            case local:
                applyLocalSettings(model);
                break;
            case ssh:
                applySshSettings(model);
                break;
            case telnet:
                applyTelnetSettings(model);
                break;
        }
    }

    /**
     * Every protocol gets font size, color scheme and charset from this method, before its
     * protocol-specific fields are applied.
     */
    private void applyCommonSettings(HistoryDBModel model, ConnectionProperties properties) {
        properties.setFontSize(model.getFontSize());
        properties.setColorScheme(model.getColorScheme());
        properties.setCharset(model.getCharset());
    }

    // Keeps the SSH properties in sync when the password or key changes.
    private PropertiesListener propertiesListener = new PropertiesListener() {

        @Override
        public void onUsernameChanged(String username) {

        }

        @Override
        public void onIdentityChanged(Identity identity) {

        }

        @Override
        public void onSshKeyChanged(SshKeyDBModel model) {
            // Changes apply only while the entry is SSH, and for local and telnet entries the
            // event is ignored.
            if (type == ConnectionType.ssh) {
                sshProperties.getIdentity().setSshKey(model);
            }
        }

        @Override
        public void onPortChanged(Integer port) {

        }

        @Override
        public void onPasswordChanged(String password) {
            if (type == ConnectionType.ssh) {
                // A null password is stored as an empty string, never as null.
                sshProperties.setPassword(AppUtils.nullToEmpty(password));
            }
        }
    };

    private void applySshSettings(HistoryDBModel model) {
        applyCommonSettings(model, sshProperties);

        // A null stored password becomes an empty string before decryption, so decrypt never
        // receives null.
        String password = cipher.decrypt(AppUtils.nullToEmpty(model.getPassword()));

        if (model.getStartupSnippetId() != null) {
            // The snippet is attached only when the id resolves to a row, so an id with no
            // matching row leaves no snippet.
            SnippetDBModel snippetDBModel = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByLocalId(model.getStartupSnippetId());
            if (snippetDBModel != null) {
                SnippetItem snippetItem = new SnippetItem(snippetDBModel);
                sshProperties.setSnippet(snippetItem);
            }
        }

        sshProperties.setRemotePort(model.getPort());
        sshProperties.setUsername(model.getUserName());
        sshProperties.setPassword(password);
        if (model.getSshKeyId() != null) {

            // Unlike the snippet result, the key lookup result is passed to setSshKey even when it
            // is null.
            SshKeyDBModel sshKeyDBModel = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(model.getSshKeyId());
            sshProperties.setSshKey(sshKeyDBModel);
        }
        // The listener is registered last, after the stored values have been applied.
        sshProperties.setPropertiesListener(propertiesListener);
    }

    @Override
    public ConnectionIcon getConnectionInfo() {
        return hostOs;
    }

    private void applyLocalSettings(HistoryDBModel model) {
        applyCommonSettings(model, localProperties);

        String shellPath = model.getLocalShellPath();
        if (TextUtils.isEmpty(shellPath)) {
            // An empty or null stored shell path falls back to this system shell path, and
            // whichever path results is passed to setWorkingDirectory.
            shellPath = "/system/bin/sh";
        }
        localProperties.setWorkingDirectory(shellPath);

        if (model.getStartupSnippetId() != null) {
            SnippetDBModel snippetDBModel = AdapterRegistry.getInstance().getSnippetDBAdapter().getItemByLocalId(model.getStartupSnippetId());
            if (snippetDBModel != null) {
                SnippetItem snippetItem = new SnippetItem(snippetDBModel);
                localProperties.setSnippet(snippetItem);
            }
        }

        if (!TextUtils.isEmpty(model.getLocalShellArgc())) {
            // Arguments are stored comma-separated, so a stored value of -l,-i becomes the two
            // arguments -l and -i. When the column is empty no arguments are set.
            String[] cmdArgs = TextUtils.split(model.getLocalShellArgc(), ",");
            localProperties.setArguments(cmdArgs);
        }
    }

    /**
     * Telnet takes port, username and decrypted password, but unlike SSH it gets no startup
     * snippet or key, and unlike local it gets no startup snippet.
     */
    private void applyTelnetSettings(HistoryDBModel model) {

        applyCommonSettings(model, telnetProperties);

        String password = cipher.decrypt(AppUtils.nullToEmpty(model.getPassword()));
        telnetProperties.setRemotePort(model.getPort());
        telnetProperties.setUsername(model.getUserName());
        telnetProperties.setPassword(password);
    }

    @Override
    public ConnectionType getItem() {
        return type;
    }

    @Override
    public void setItem(ConnectionType type) {
        // Changing the type switches which holder getActiveProperties and getUri read from, while
        // scope is final and keeps its value.
        this.type = type;
    }

    @Override
    public ConnectionScope getListItem() {
        return scope;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getColorScheme() {
        // Returns null when the active holder is missing and, unlike getCharset, supplies no
        // default.
        ConnectionProperties properties = getActiveProperties();
        return properties == null ? null : properties.getColorScheme();
    }

    public long getHistoryId() {
        return historyId;
    }

    @Nullable
    @Override
    public Integer getFontSize() {
        ConnectionProperties properties = getActiveProperties();
        // A font size of 0 is treated the same as an unset font size and reported as null.
        return properties != null && properties.getFontSize() != null && properties.getFontSize() != 0 ? properties.getFontSize() : null;
    }

    /**
     * Two entries match when their types are equal, an SSH pair agrees on identity (including both
     * being absent), the URIs agree, and getAddress agrees. When this entry has no URI, only the
     * addresses are compared.
     */
    @Override
    public boolean isSameConnection(Connection connection) {
        // Only SSH adds an identity check before the shared URI and address test, and local and
        // telnet entries go straight to that test.
        boolean isSameConnection = false;
        if (connection != null) {
            if (connection.getItem() == type) {
                switch (type) {
                    case ssh:
                        SshProperties thisSsh = getSshProperties();
                        SshProperties thatSsh = connection.getSshProperties();
                        if (thisSsh != null) {
                            if (thatSsh == null) {
                                return false;
                            }
                            if (thisSsh.getIdentity() != null) {
                                if (!thisSsh.getIdentity().equals(thatSsh.getIdentity())) {
                                    return false;
                                }
                            } else {
                                if (thatSsh.getIdentity() != null) {
                                    return false;
                                }
                            }
                        } else {
                            if (thatSsh != null) {
                                return false;
                            }
                        }
                        break;
                }
                // getAddress returns the host, so a null host throws here.
                isSameConnection = (getUri() == null || getUri().equals(connection.getUri())) && getAddress().equals(connection.getAddress());
            }
        }
        return isSameConnection;
    }

    @Override
    public String getAddress() {
        return host;
    }

    @Override
    public long getItemId() {
        // The date row id serves as the item id, so entries built from different date rows of one
        // history row get different ids.
        return datesId;
    }

    public void setDatesId(long datesId) {
        this.datesId = datesId;
    }

    @Override
    public Long getLocalId() {
        return hostId;
    }

    @Override
    public void applyProperties(ConnectionType type, ConnectionProperties properties) {
        // The type parameter picks the slot, not the field. A properties object of another class
        // throws ClassCastException on the cast, and a null type throws NullPointerException in
        // the switch.
        switch (type) {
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
    public SshProperties getSshProperties() {
        // The holder is created on first access and stored, so this getter and the telnet and
        // local getters never return null.
        if (sshProperties == null) {
            sshProperties = new SshProperties();
        }
        return sshProperties;
    }

    @Override
    public TelnetProperties getTelnetProperties() {
        if (telnetProperties == null) {
            telnetProperties = new TelnetProperties();
        }
        return telnetProperties;
    }

    @Override
    public SshProperties getRemoteSshProperties() {
        // The remote variant returns the same object as getSshProperties, because UsedHost keeps
        // no separate remote holder.
        return getSshProperties();
    }

    @Override
    public TelnetProperties getRemoteTelnetProperties() {
        return getTelnetProperties();
    }

    @Override
    public LocalProperties getLocalProperties() {
        if (localProperties == null) {
            localProperties = new LocalProperties();
        }
        return localProperties;
    }

    @Override
    public String getCharset() {
        ConnectionProperties properties = getActiveProperties();
        String charset = properties == null ? null : properties.getCharset();
        // Falls back to UTF-8 when there is no active holder or the holder has no charset, and
        // otherwise returns the stored charset unchanged.
        return charset == null ? "UTF-8" : charset;
    }

    @Override
    @Nullable
    public URI getUri() {
        URI uri;
        // Any type other than local and ssh takes the telnet branch, whose helper takes the
        // address before the username, the reverse of the SSH helper's order.
        switch (getItem()) {
            case local:
                uri = LocalUriHolder.getLocalUri();
                break;
            case ssh:
                uri = UriUtils.makeSshUri2(getSshProperties().getIdentityUsername(), getAddress(), getSshProperties().getRemotePort());
                break;
            default:
                uri = UriUtils.makeTelnetUri2(getAddress(), getTelnetProperties().getIdentityUsername(), getTelnetProperties().getRemotePort());
                break;
        }
        return uri;
    }

    public List<Long> getDateIds() {
        return dateIds;
    }

    public long getLastDateId() {
        // Returns the most recently appended date id, so for dateIds [5, 9] it returns 9, and for
        // an empty list it returns datesId.
        return dateIds.size() == 0 ? datesId : dateIds.get(dateIds.size() - 1);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean hasHostId() {
        return hostId != null;
    }

    public UsedHost copy() {
        // The copy shares the three property objects with this entry, so editing them through one
        // entry changes both. status, errorMessage, favorite and dateIds are not passed, so they
        // start at null, null, false and an empty list.
        return new UsedHost(type, scope, title, host, sshProperties, localProperties, telnetProperties, hostId, hostOs, createdAt,
                datesId, historyId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Fields are written in the same order the Parcel constructor reads them, with each enum
        // sent as its ordinal or -1 for null.
        parcel.writeInt(type == null ? -1 : type.ordinal());
        parcel.writeInt(scope == null ? -1 : scope.ordinal());
        parcel.writeString(createdAt);
        parcel.writeLong(datesId);
        parcel.writeLong(historyId);
        parcel.writeParcelable(sshProperties, i);
        parcel.writeParcelable(localProperties, i);
        parcel.writeParcelable(telnetProperties, i);
        // writeValue keeps a null hostId distinguishable from any number.
        parcel.writeValue(hostId);
        parcel.writeInt(hostOs == null ? -1 : hostOs.ordinal());
        parcel.writeString(title);
        parcel.writeString(host);
        parcel.writeInt(status == null ? -1 : status.ordinal());
        parcel.writeString(errorMessage);
    }

    @Override
    public Connection getCopy() {
        return copy();
    }
}
