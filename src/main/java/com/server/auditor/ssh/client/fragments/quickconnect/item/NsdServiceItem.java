/*
 * Turns a discovered network service into a host row by building a Host from the service info and
 * reusing the host row's behaviour. Service types containing "_telnet._tcp" become telnet hosts;
 * all others become ssh hosts. The address is the resolved host address, or the service name when
 * none is resolved. The service name also becomes the title.
 */
package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.annotation.TargetApi;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdServiceItem extends HostItem {

    NsdServiceItem(final NsdServiceInfo serviceInfo, final int sectionId) {
        super(createHost(serviceInfo), sectionId);
    }

    private static Host createHost(final NsdServiceInfo serviceInfo) {
        final String address = resolveAddress(serviceInfo);
        final Integer port = resolvePort(serviceInfo);
        final ConnectionRemoteProperties properties;

        if (serviceInfo.getServiceType().contains("_telnet._tcp")) {
            // The telnet branch takes the port straight from the service info, so resolvePort's
            // workstation rule doesn't apply here.
            properties = new TelnetProperties(null, null, null, null, Integer.valueOf(serviceInfo.getPort()), null);
        } else {
            properties = new SshProperties(port, null, null, null, null);
        }
        final Host host = new Host(address);
        host.setTitle(serviceInfo.getServiceName());
        host.applyProperties(serviceInfo.getServiceType().contains("_telnet._tcp")
                ? ConnectionType.telnet : ConnectionType.ssh, properties);
        return host;
    }

    private static String resolveAddress(final NsdServiceInfo serviceInfo) {
        return (serviceInfo.getHost() == null ? serviceInfo.getServiceName() : serviceInfo.getHost().getHostAddress());
    }

    @Nullable
    private static Integer resolvePort(final NsdServiceInfo serviceInfo) {
        final Integer port = serviceInfo.getPort();
        if (serviceInfo.getServiceType().contains("_workstation._tcp")) {
            return null;
        }
        return port;
    }

    @NonNull
    @Override
    public CharSequence getDescription(final String[] keywords, final boolean isFilterEnabled) {
        // Filtering is always passed as on. Outside the recent section the row therefore shows the
        // address, or a matched group path or tag list, even when no search is active.
        return super.getDescription(keywords, true);
    }
}
