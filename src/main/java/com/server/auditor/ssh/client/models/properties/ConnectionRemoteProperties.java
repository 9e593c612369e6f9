/*
 * Shared SSH and Telnet state on top of the display properties: a remote port, an Identity and a
 * boolean flag. Setters change state first and then notify an optional PropertiesListener, so the
 * listener sees the new value; without a listener they only change state. Parceling appends remote
 * port, identity and flag after the base fields, and the Parcel constructor reads them back in
 * that order.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;

public abstract class ConnectionRemoteProperties extends ConnectionProperties implements Parcelable {

    protected boolean enabled;

    protected Identity identity;
    protected Integer remotePort;

    protected PropertiesListener connectionItem;

    /**
     * enabled is unboxed into a boolean field, so passing null throws a NullPointerException.
     */
    protected ConnectionRemoteProperties(Integer remotePort, Identity identity,
                                         Long localId, String name, Integer port,
                                         String address, SnippetItem snippet, Boolean enabled) {
        super(localId, name, port, address, snippet);
        this.remotePort = remotePort;
        this.identity = identity;
        this.enabled = enabled;
    }

    protected ConnectionRemoteProperties(Parcel source) {
        super(source);
        remotePort = (Integer) source.readValue(Integer.class.getClassLoader());
        identity = (Identity) source.readValue(Identity.class.getClassLoader());
        // writeToParcel always writes a non-null Boolean here, since the field is a primitive, so
        // the unboxing holds when both sides match.
        enabled = (Boolean) source.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Overloads the base mergeWith rather than overriding it, so it runs only when the argument's
     * static type is ConnectionRemoteProperties or narrower. Base fields merge first, then a null
     * or 0 remote port is filled from the argument.
     */
    public void mergeWith(ConnectionRemoteProperties deserialized) {
        super.mergeWith(deserialized);

        if (remotePort == null || remotePort == 0) {
            remotePort = deserialized.getRemotePort();
        }
        // A missing identity is taken as is from the argument; when both identities report not
        // visible, the argument's data is merged into the existing object; a visible identity here
        // is left untouched.
        if (identity == null) {
            identity = deserialized.getIdentity();
        } else if (!identity.isVisible() && deserialized.getIdentity() != null
                && !deserialized.getIdentity().isVisible()) {
            identity.mergeFrom(deserialized.getIdentity());
        }
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
        updateItemIdentity(identity);
    }

    public String getIdentityUsername() {
        return identity == null ? null : identity.getUsername();
    }

    public String getIdentityPassword() {
        return identity == null ? null : identity.getPassword();
    }

    public void setUsername(String username) {
        // ensureIdentity creates an Identity if none exists, so setting a username on fresh
        // properties never fails on null.
        ensureIdentity().setUsername(username);
        updateItemUsername(username);
    }

    public void setPassword(String password) {
        ensureIdentity().setPassword(password);
        updateItemPassword(password);
    }

    public Integer getRemotePort() {
        return remotePort;
    }

    // Falls back to the default SSH or Telnet port
    public Integer getEffectivePort() {
        // Example: remotePort 0 on a TelnetProperties gives 23, null on an SshProperties gives 22,
        // and 2222 is returned unchanged.
        return remotePort == null || remotePort == 0 ? this instanceof SshProperties ? 22 : 23 : remotePort;
    }

    public void setRemotePort(Integer remotePort) {
        this.remotePort = remotePort;
        updateItemPort(remotePort);
    }

    public boolean isCursorBlink() {
        return enabled;
    }

    protected Identity ensureIdentity() {
        if (identity == null) {
            identity = new Identity();
        }
        return identity;
    }

    public void setPropertiesListener(PropertiesListener connectionItem) {
        this.connectionItem = connectionItem;
    }

    private void updateItemUsername(String username) {
        if (connectionItem != null) {
            connectionItem.onUsernameChanged(username);
        }
    }

    private void updateItemPort(Integer port) {
        if (connectionItem != null) {
            connectionItem.onPortChanged(port);
        }
    }

    private void updateItemPassword(String password) {
        if (connectionItem != null) {
            connectionItem.onPasswordChanged(password);
        }

    }

    private void updateItemIdentity(Identity identity) {
        if (connectionItem != null) {
            connectionItem.onIdentityChanged(identity);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(remotePort);
        dest.writeValue(identity);
        dest.writeValue(enabled);
    }
}
