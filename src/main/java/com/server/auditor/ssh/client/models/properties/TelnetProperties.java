/*
 * Telnet settings made only of the remote properties, with no fields of its own, so parceling just
 * delegates and the value constructors pass a null snippet. By-id getters read the colour scheme,
 * font size and charset from group Telnet properties resolved for an id, giving null when none
 * resolve.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.util.groups.GroupTelnetPropertiesResolver;

public class TelnetProperties extends ConnectionRemoteProperties implements Parcelable {

    public TelnetProperties(Long id, String name, Integer port, String address, Integer remotePort, Identity identity) {
        super(remotePort, identity, id, name, port, address, null, false);
    }

    public TelnetProperties(Parcel source) {
        super(source);
    }

    /**
     * Reads through the getters, so a stored "Default" colour scheme becomes null in the copy. The
     * Identity object is passed by reference and shared with the original, and the snippet is not
     * copied.
     */
    public TelnetProperties(TelnetProperties properties) {
        this(properties.getLocalId(), properties.getColorScheme(), properties.getFontSize(), properties.getCharset(),
                properties.getRemotePort(), properties.getIdentity());
    }

    public TelnetProperties() {
        super(null, null, null, null, null, null, null, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public String getNameById(Long id) {
        TelnetProperties properties = GroupTelnetPropertiesResolver.resolveTelnetProperties(id);
        return properties != null ? properties.getColorScheme() : null;
    }

    @Override
    public Integer getPortById(Long id) {
        TelnetProperties properties = GroupTelnetPropertiesResolver.resolveTelnetProperties(id);
        return properties != null ? properties.getFontSize() : null;
    }

    @Override
    public String getAddressById(Long id) {
        TelnetProperties properties = GroupTelnetPropertiesResolver.resolveTelnetProperties(id);
        return properties != null ? properties.getCharset() : null;
    }

    public static final Creator<TelnetProperties> CREATOR = new Creator<TelnetProperties>() {

        public TelnetProperties createFromParcel(Parcel source) {
            return new TelnetProperties(source);
        }

        public TelnetProperties[] newArray(int size) {
            return new TelnetProperties[size];
        }
    };

    /**
     * Passes the font size, remote port, the flag set in the constructors, the identity id or
     * null, colour scheme and charset; the snippet is not included.
     */
    public TelnetRemoteConfigDBModel toTelnetConfigModel() {
        return new TelnetRemoteConfigDBModel(port, remotePort, enabled,
                identity != null ? identity.getId() : null, name, address);
    }
}
