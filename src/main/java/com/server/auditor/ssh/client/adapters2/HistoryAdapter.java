/*
 * Section grid adapter for connection history. setHosts keeps a full copy and a visible list;
 * applyTokens empties the visible list and findMatches refills it by URI substring. Rows show the
 * title, the connection icon, a usage count and the creation date and time. Rows are grouped under
 * headers whose ids are hashes of a relative day label. Each bound row is checked against
 * SessionManager's used hosts, and a pending, unconnected session from the same history entry
 * shows a progress view that closes the session when tapped.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.session.listener.SessionListener;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.adapters.grid.FilterableSectionAdapter.HeaderHolder;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.HostTagUpdater;
import com.server.auditor.ssh.client.util.TimeUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends SectionGridAdapter {

    private final List<UsedHost> hosts = new ArrayList<>();
    private final Collection<UsedHost> allHosts = new ArrayList<>();
    /**
     * The format string is read once, when the adapter is built.
     */
    private final String recentFormat = context.getString(R.string.recent_f);

    public HistoryAdapter(Context context, List<UsedHost> connections) {
        super(context);
        if (connections == null)
            throw new IllegalArgumentException("Connection list is null");
        // Entries are copied into the adapter's own lists, so later changes to the caller's list
        // are not seen.
        setHosts(connections);
    }

    @Override
    protected Collection findMatches(String query) {
        // The applyTokens override empties hosts before this runs, and the contains check keeps
        // duplicates out during a search.
        if (TextUtils.isEmpty(query)) {
            // An empty query restores every host in allHosts order.
            hosts.addAll(allHosts);
        } else {
            for (UsedHost usedHost : allHosts) {
                URI uri = usedHost.getUri();
                // The lowercased URI string is matched, as the query is lowercase. Hosts without a
                // URI never match a non-empty query.
                if (uri != null && uri.toString().toLowerCase(Locale.getDefault()).contains(query) && !hosts.contains(usedHost)) {
                    hosts.add(usedHost);
                }
            }
        }
        return hosts;
    }

    @Override
    protected void applyTokens(@NonNull String[] filters) {
        hosts.clear();
    }

    @Override
    public Object getItem(int position) {
        return getHostAt(position);
    }

    @Override
    public int getCount() {
        return hosts.size();
    }

    public UsedHost getHostAt(int pos) {
        return hosts.get(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // Views without a tag are rebuilt, because binding depends on the ConnectionListItem
        // holder that createView attaches.
        if (convertView == null || convertView.getTag() == null) {
            result = createView(inflater, parent);
        } else {
            result = convertView;
        }

        UsedHost host = hosts.get(position);
        URI uri = host.getUri();
        ConnectionListItem holder = HostTagUpdater.updateHostTag(result, uri, host.getTitle(),
                host.getColorScheme(), host.getFontSize(), host.getCharset());
        holder.connection = host;
        holder.itemId = host.getItemId();
        holder.checked = host.isFavorite();
        // The count is the number of date ids plus one, e.g. 3 ids show 4 in the recent_f format.
        holder.description.setText(String.format(recentFormat, host.getDateIds().size() + 1));
        // Local connections use the fixed LOCAL icon; all others get an icon from their connection
        // info.
        if (host.getItem() != ConnectionType.local)
            holder.icon.setImageResource(ConnectionIcons.getIcon(host.getConnectionInfo()).getIconResId());
        else
            holder.icon.setImageResource(ConnectionIcons.LOCAL.getIconResId());
        final Date date = TimeUtils.parseDateTime(host.getCreatedAt());
        String dateText = DateFormat.getDateFormat(context).format(date);
        String timeText = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        // The holder's hostname and port fields are reused here for the creation date and time.
        holder.hostname.setText(dateText);
        holder.port.setText(timeText);

        result.setTag(holder);
        // Runs on every bind, including recycled views, so the badge matches this row's entry.
        updateActiveSessionBadge(holder);
        return result;
    }


    @Override
    public long getHeaderId(int position) {
        // Rows from the same relative day share a header because their labels hash to the same id.
        return formatHeaderDate(position).hashCode();
    }

    private CharSequence formatHeaderDate(int position) {
        Date date = TimeUtils.parseDateTime(getHostAt(position).getCreatedAt());
        return TimeUtils.getRelativeDayLabel(date.getTime());
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.history_item, null);
        ConnectionListItem holder = new ConnectionListItem();
        holder.name = (TextView) view.findViewById(R.id.header_text);
        holder.description = (TextView) view.findViewById(R.id.footer_text);
        holder.icon = (ImageView) view.findViewById(R.id.icon_image);
        holder.hostname = (TextView) view.findViewById(R.id.text_date);
        holder.port = (TextView) view.findViewById(R.id.text_time);
        holder.container = (RelativeLayout) view.findViewById(R.id.gridProgressView);
        bindGridItem(view, holder);
        view.setTag(holder);
        return view;
    }

    public void setHosts(List<UsedHost> hosts) {
        if (hosts == null)
            throw new IllegalArgumentException("Items is null");
        this.hosts.clear();
        this.hosts.addAll(hosts);
        allHosts.clear();
        allHosts.addAll(this.hosts);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header, parent, false);

            holder = new HeaderHolder();
            holder.text = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        holder.text.setText(formatHeaderDate(position));

        return convertView;
    }

    // Shows the progress view instead of the date while a session for this history entry is still pending.
    private void updateActiveSessionBadge(ConnectionListItem holder) {
        // Defaults are restored first, so a recycled row does not keep a badge from another entry.
        holder.container.setVisibility(View.GONE);
        holder.hostname.setVisibility(View.VISIBLE);
        Collection<UsedHost> activeHosts = SessionManager.getInstance().getUsedHosts();
        for (UsedHost usedHost : activeHosts) {
            UsedHost usedHost1 = (UsedHost) holder.connection;
            TerminalSession session = SessionManager.getInstance().getSession(usedHost.getItemId());
            // Active hosts are matched by history id; a session that is already connected leaves
            // the date showing.
            if (session != null && usedHost.getHistoryId() == usedHost1.getHistoryId() && !session.isConnected()) {
                holder.container.setVisibility(View.VISIBLE);
                holder.hostname.setVisibility(View.GONE);
                holder.container.setOnClickListener(createReconnectListener(usedHost.getItemId()));
            }
        }
    }

    /**
     * The session is fetched before closeSession is called with true, then its listener is cleared
     * once it is closed.
     */
    private View.OnClickListener createReconnectListener(final long sessionId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final TerminalSession session = SessionManager.getInstance().getSession(sessionId);
                SessionManager.getInstance().closeSession(sessionId, true);
                if (session != null)
                    session.setListener((SessionListener) null);
            }
        };
    }
}
