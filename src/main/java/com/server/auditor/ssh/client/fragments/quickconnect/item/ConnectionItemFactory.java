package com.server.auditor.ssh.client.fragments.quickconnect.item;

import android.annotation.TargetApi;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.support.annotation.DrawableRes;

import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Factory for creating ConnectionListItem objects.
 */
public final class ConnectionItemFactory {

    /**
     * Creates {@link ConnectionListItem used host} item.
     *
     * @param usedHost     - used host property
     * @param titleResId   - resource id for section title
     */
    public static ConnectionListItem createUsedHostItem(final UsedHost usedHost, final Integer titleResId) {
        return new UsedHostItem(usedHost, titleResId);
    }

    /**
     * Creates {@link ConnectionListItem host} item.
     *
     * @param host       - host property
     * @param titleResId - resource id for section title
     * @return created {@link  ConnectionListItem} for host
     */
    public static ConnectionListItem createHostItem(final Host host, final Integer titleResId) {
        return new HostItem(host, titleResId);
    }

    /**
     * Returns {@link ConnectionListItem suggestion} item.
     *
     * @param title      - suggestion text
     * @param titleResId - resource id for section title
     * @param startsWith - command prefix of the text; the rest of the text is shown in italics
     * @return created {@link  ConnectionListItem} for suggestion
     */
    public static ConnectionListItem createSuggestionItem(final String title, final Integer titleResId,
                                                          final String startsWith) {
        return new SpannableSuggestionItem(title, titleResId, startsWith);
    }

    /**
     * Creates {@link ConnectionListItem suggestion} item.
     *
     * @param title      - suggestion text
     * @param icon       - resource id for suggestion icon
     * @param titleResId - resource id for section title
     * @param startsWith - command of the suggestion
     * @return created {@link ConnectionListItem} for suggestion
     */
    public static ConnectionListItem createIconSuggestionItem(final String title, @DrawableRes final int icon,
                                                              final Integer titleResId, final String startsWith) {
        return new IconSuggestionItem(title, icon, titleResId, startsWith);
    }

    /**
     * Creates ConnectionItem from NsdServiceInfo.
     *
     * @param serviceInfo  - NSDServiceInfo that represent zeroconf service
     * @param sectionResId - resource id for section title
     * @return created {@link ConnectionListItem} for service
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static ConnectionListItem createNsdItem(final NsdServiceInfo serviceInfo, int sectionResId) {
        return new NsdServiceItem(serviceInfo, sectionResId);
    }

    /**
     * Creates ConnectionItems from collection of connections :
     *
     * @param connections  - Collection of connections
     * @param sectionResId - resource id for section title
     * @return collection of created ConnectionItems
     */
    public static Collection<? extends ConnectionListItem> createItems(final Collection<? extends Connection> connections, final int sectionResId) {
        // Connections of other types are skipped, so the result may hold fewer items than the
        // input; UsedHost is tested before Host.
        final Collection<ConnectionListItem> items = new ArrayList<>(connections.size());
        for (final Connection connection : connections) {
            if (connection instanceof UsedHost) {
                items.add(createUsedHostItem((UsedHost) connection, sectionResId));
            } else if (connection instanceof Host) {
                items.add(createHostItem((Host) connection, sectionResId));
            }
        }
        return items;
    }

}
