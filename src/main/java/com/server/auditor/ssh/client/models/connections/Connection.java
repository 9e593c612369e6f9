/*
 * Contract for a connection that can be passed in a Parcel. It is typed through setItem and
 * getItem with a ConnectionType, and applyProperties receives properties for a given type. It
 * exposes display settings, an address and a URI that may be null. It also holds separate SSH,
 * Telnet and local property sets, with remote variants for SSH and Telnet, and getCopy returns
 * another Connection.
 */
package com.server.auditor.ssh.client.models.connections;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.net.URI;

public interface Connection extends Parcelable {

    void applyProperties(ConnectionType type, ConnectionProperties properties);

    boolean isSameConnection(Connection connection);

    String getTitle();

    String getColorScheme();

    Integer getFontSize();

    String getCharset();

    Long getLocalId();

    @Nullable
    URI getUri();

    void setItem(ConnectionType type);

    ConnectionType getItem();

    ConnectionScope getListItem();

    long getItemId();

    String getAddress();

    SshProperties getSshProperties();

    TelnetProperties getTelnetProperties();

    SshProperties getRemoteSshProperties();

    TelnetProperties getRemoteTelnetProperties();

    LocalProperties getLocalProperties();

    ConnectionIcons.ConnectionIcon getConnectionInfo();

    Connection getCopy();
}
