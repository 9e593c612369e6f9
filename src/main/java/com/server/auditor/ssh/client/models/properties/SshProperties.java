/*
 * SSH settings on top of the remote properties: compression, agent and X11 forwarding flags,
 * keep-alive interval and connection timeout, plus an SSH key kept inside the Identity. All value
 * constructors chain to the seven-argument one with the flag set to false and the five option
 * fields left null; only the Parcel constructor fills them. By-id getters resolve group SSH
 * properties for an id and read from them.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;

public class SshProperties extends ConnectionRemoteProperties implements Parcelable {


    private Boolean useCompression;
    private Boolean agentForwarding;
    private Boolean x11Forwarding;

    private Integer keepAliveInterval;
    private Integer connectionTimeout;

    public SshProperties() {
        this(null, null, null, null, null, null, null);
    }

    public SshProperties(Integer remotePort, String name, Integer port,
                         String address, Identity identity) {
        this(remotePort, name, port, address, identity, null, null);
    }

    public SshProperties(Integer remotePort, String name, Integer port,
                         String address, Identity identity, Long localId) {
        this(remotePort, name, port, address, identity, localId, null);
    }

    public SshProperties(Integer remotePort, String name, Integer port,
                         String address, Identity identity, Long localId, SnippetItem snippet) {
        super(remotePort, identity, localId, name, port, address, snippet, false);
    }

    /**
     * Identity and snippet are copied through their copy constructors so the copy does not share
     * them; the five option fields are not passed and stay null.
     */
    public SshProperties(SshProperties properties) {
        this(properties.remotePort, properties.name, properties.port,
                properties.address,
                properties.identity != null ? new Identity(properties.identity) : null,
                properties.localId,
                properties.getSnippet() != null ? new SnippetItem(properties.snippet) : null);
    }

    /**
     * Reads the five options after the base fields, in the order writeToParcel writes them;
     * changing one side without the other shifts every later value.
     */
    public SshProperties(Parcel source) {
        super(source);
        useCompression = (Boolean) source.readValue(Boolean.class.getClassLoader());
        agentForwarding = (Boolean) source.readValue(Boolean.class.getClassLoader());
        x11Forwarding = (Boolean) source.readValue(Boolean.class.getClassLoader());
        keepAliveInterval = (Integer) source.readValue(Integer.class.getClassLoader());
        connectionTimeout = (Integer) source.readValue(Integer.class.getClassLoader());
    }

    /**
     * Null when there is no Identity; otherwise the key the Identity holds.
     */
    public SshKeyDBModel getSshKeyModel() {
        return identity == null ? null : identity.getSshKey();
    }

    /**
     * Creates an Identity if none exists, stores the key there, then notifies the listener through
     * onSshKeyChanged.
     */
    public void setSshKey(SshKeyDBModel sshKey) {
        ensureIdentity().setSshKey(sshKey);
        updateItemSshKey(sshKey);
    }

    public Boolean getUseCompression() {
        return useCompression;
    }

    public Boolean getAgentForwarding() {
        return agentForwarding;
    }

    public Boolean getX11Forwarding() {
        return x11Forwarding;
    }

    public Integer getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(useCompression);
        dest.writeValue(agentForwarding);
        dest.writeValue(x11Forwarding);
        dest.writeValue(keepAliveInterval);
        dest.writeValue(connectionTimeout);
    }

    @Override
    public String getNameById(Long id) {
        // Returns the colour scheme of the properties resolved for the id, or null when the
        // resolver finds none.
        SshProperties sshProperties = GroupSshPropertiesResolver.resolveSshProperties(id);
        return sshProperties != null ? sshProperties.getColorScheme() : null;
    }

    @Override
    public Integer getPortById(Long id) {
        SshProperties sshProperties = GroupSshPropertiesResolver.resolveSshProperties(id);
        return sshProperties != null ? sshProperties.getFontSize() : null;
    }


    public static final Creator<SshProperties> CREATOR = new Creator<SshProperties>() {

        public SshProperties createFromParcel(Parcel source) {
            return new SshProperties(source);
        }

        public SshProperties[] newArray(int size) {
            return new SshProperties[size];
        }
    };

    @Override
    public String getAddressById(Long id) {
        SshProperties sshProperties = GroupSshPropertiesResolver.resolveSshProperties(id);
        return sshProperties != null ? sshProperties.getCharset() : null;
    }

    /**
     * Builds the config row from the font size, remote port, colour scheme, charset and the
     * identity and snippet ids, which are null when either is absent. The option fields of this
     * class are not read, and fixed literals are passed in between.
     */
    public SshRemoteConfigDBModel toSshConfigModel() {
        return new SshRemoteConfigDBModel(port, remotePort, true, true, false, false, 0, 0, name, address,
                identity != null ? identity.getId() : null, snippet != null ? snippet.getId() : null);
    }

    private void updateItemSshKey(SshKeyDBModel sshKey) {
        if (connectionItem != null) {
            connectionItem.onSshKeyChanged(sshKey);
        }
    }
}
