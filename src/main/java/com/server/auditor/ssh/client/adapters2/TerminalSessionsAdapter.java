/*
 * Lists the open terminal sessions (the used hosts from SessionManager) in either list or grid
 * mode. refreshItems copies a snapshot into items, which is shown, and allItems, which is the
 * filter source. Filtering empties items in applyTokens, appends matches in findMatches and
 * redraws in publishItems. Each bind sets up the host tag, an icon, a subtitle, a grid preview and
 * a close badge. Each inflated row also gets a flip animation that runs when its checked state
 * changes. There is a single header id, and the header view is hidden.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmenex.terminal.session2.TerminalSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.ModeAwareAdapter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.ConnectionIcons;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;
import com.server.auditor.ssh.client.models.holders.ListItemViews;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.interfaces.ConnectionsViewSettings.ViewMode;
import com.server.auditor.ssh.client.util.HostTagUpdater;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.animation.FlipAnimation;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TerminalSessionsAdapter extends ModeAwareAdapter<UsedHost>
                                     implements com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter, StickyListHeadersAdapter {

    /**
     * This list is what positions index and what filtering empties and refills.
     */
    private final List<UsedHost> items = new ArrayList<UsedHost>();
    private final Collection<UsedHost> allItems = new ArrayList<UsedHost>();
    private final LayoutInflater inflater;

    /**
     * The flip animation length in milliseconds, passed to FlipAnimation's setDuration.
     */
    private long animDuration = 300;

    @Nullable
    @Override
    public Object getItem(int i) {
        return getHostAt(i);
    }

    public TerminalSessionsAdapter(Context context) {
        super();
        // Called before inflater is set, which works because it only touches the list fields.
        // Those are assigned by their initializers before the constructor body runs. Being final,
        // it cannot be overridden by a subclass whose state is not yet set up.
        this.refreshItems();
        this.inflater = LayoutInflater.from(context);
    }

    public void setAnimationDuration(long animDuration) {
        this.animDuration = animDuration;
    }

    public final void refreshItems() {
        this.items.clear();
        this.items.addAll(SessionManager.getInstance().getUsedHosts());

        this.allItems.clear();
        this.allItems.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for a position at or past the end; a negative position still throws from
     * items.get.
     */
    @Nullable
    public UsedHost getHostAt(int position) {
        return getCount() > position ? items.get(position) : null;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = null;

        // GRID_MODE inflates the grid layout; every other mode falls through to the list layout.
        switch (viewMode) {
            case GRID_MODE : {
                view = inflater.inflate(R.layout.terminal_grid_item, null);
                break;
            }
            default: view = inflater.inflate(R.layout.terminal_list_item, null);
        }

        ConnectionListItem holder = new ConnectionListItem();

        holder.name = (TextView) view.findViewById(R.id.header_text);
        holder.description = (TextView) view.findViewById(R.id.footer_text);
        holder.icon2 = (ImageView) view.findViewById(R.id.preview_image);
        // This is the close button; its click handler is attached on each bind in setViewMode.
        holder.badge = (TextView) view.findViewById(R.id.button_close);
        // Requires the inflated root to be a CheckableRelativeLayout, because initHolder casts it.
        initHolder(view, holder);

        view.setTag(holder);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Only a tagged view is reused, so every reused view already carries its holder.
        if (convertView != null && convertView.getTag() != null)
            view = convertView;
        else
            view = createView(inflater, parent);

        UsedHost host = items.get(position);

        ConnectionListItem holder = HostTagUpdater.updateHostTag(view,
                                                                 host.getUri(),
                                                                 host.getTitle(),
                                                                 host.getColorScheme(),
                                                                 host.getFontSize(),
                                                                 host.getCharset());
        holder.connection = host;
        holder.itemId = host.getItemId();

        // The checked state of the row mirrors the host's favorite flag.
        holder.checked = host.isFavorite();

        bindIcon(host, holder);
        setViewMode(holder);
        bindSubtitle(host, holder);
        view.setTag(holder);
        return view;
    }

    /**
     * Picks the icon in this order: first a stored host found by local id, using its OS model
     * type; then the LOCAL icon for a local connection; otherwise an icon from the connection
     * info. The cast holds because getView always passes a UsedHost.
     */
    private void bindIcon(Connection host, ListItemViews holder) {
        HostDBModel hostDBModel = null;
        if (host.getLocalId() != null) {
            final HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
            hostDBModel = hostsDBAdapter.getItemByLocalId(host.getLocalId());
        }

        if (hostDBModel == null) {
            if (host.getItem() == ConnectionType.local) {
                holder.icon.setImageResource(ConnectionIcons.LOCAL.getIconResId());
            } else {
                holder.icon.setImageResource(ConnectionIcons.getIcon(((UsedHost) host).getConnectionInfo()).getIconResId());
            }
        } else {
            holder.icon.setImageResource(ConnectionIcons.getIcon(hostDBModel.getOsModelType()).getIconResId());
        }
    }

    private void bindSubtitle(Connection host, ConnectionListItem holder) {
        // The subtitle is the string form of the connection type.
        holder.description.setText(host.getItem().toString());
    }

    private void initHolder(View view, final ListItemViews holder) {
        CheckableRelativeLayout relativeLayout = (CheckableRelativeLayout) view;
        holder.icon = (ImageView) view.findViewById(R.id.icon_image);

        // The listener gets the icon's parent, so the flip animates the container that holds both
        // the icon and the check image.
        relativeLayout.setOnCheckedListener(createCheckListener(
                (View)holder.icon.getParent(), holder));
    }

    private CheckableRelativeLayout.OnCheckedListener createCheckListener(final View parent,
                                                                          final ListItemViews holder) {
        return new CheckableRelativeLayout.OnCheckedListener() {
            @Override
            public void onCheckedChanged(CheckableRelativeLayout view, boolean b) {
                animateCheck(view, holder);
            }

            // Reads isChecked rather than the callback flag. When the row is unchecked, the views
            // are swapped so the flip runs from the check image back to the icon.
            private void animateCheck(CheckableRelativeLayout checkableLayout, ListItemViews holder) {
                View checkImage = checkableLayout.findViewById(R.id.checkerImage);
                FlipAnimation flipAnimation = new FlipAnimation(holder.icon, checkImage);
                flipAnimation.setDuration(animDuration);

                if (!checkableLayout.isChecked())
                    flipAnimation.swapViews();

                parent.startAnimation(flipAnimation);
            }
        };

    }

    /**
     * Only GRID_MODE renders a preview. If there is no session or the render throws, the exception
     * is printed and icon2 stays null, which hides the preview's parent below.
     */
    private void setViewMode(final ConnectionListItem holder) {
        Bitmap icon2 = null;
        switch (viewMode) {
            case GRID_MODE : {
                try {
                    TerminalSession session =
                            SessionManager.getInstance().getSession(holder.itemId);
                    if (session != null) {
                        icon2 = session.getDisplay().renderSmallPreview(true);
                    }

                    if (icon2 == null) {
                        holder.icon2.setVisibility(View.INVISIBLE);
                    } else {
                        holder.icon2.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // Reads holder.connection when clicked, so the session closed belongs to whatever host the
        // recycled holder shows at that moment. The event value is the session count taken after
        // the close.
        holder.badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.getInstance().closeSession(holder.connection.getItemId(), true);

                AnalyticsTracker.getInstance().sendEvent("Terminals",
                        "Close Button Clicked", "Close Button Clicked", SessionManager
                        .getInstance().getSessions().size());
            }
        });

        if (viewMode == ViewMode.GRID_MODE) {
            if (icon2 == null) {
                ((View) holder.icon2.getParent()).setVisibility(View.GONE);
            } else {
                ((View) holder.icon2.getParent()).setVisibility(View.VISIBLE);
                holder.icon2.setImageBitmap(icon2);
            }
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder = new HeaderHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // The header is hidden; with getHeaderId always 0, every row belongs to one group.
        holder.title.setVisibility(View.GONE);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    /**
     * Appends without clearing and relies on applyTokens having emptied items first. The URI is
     * lowercased, as the filter is.
     */
    @Override
    protected Collection<? extends UsedHost> findMatches(String filter) {
        if (TextUtils.isEmpty(filter)) {
            items.addAll(allItems);
        } else {
            for (UsedHost host : allItems) {
                URI uri = host.getUri();
                // Only the lowercased URI is searched, so a title-only match does not show the
                // host.
                if (uri != null && uri.toString().toLowerCase(Locale.getDefault()).contains(filter) && !items.contains(host)) {
                    items.add(host);
                }
            }
        }

        return items;
    }

    @Override
    protected void applyTokens(@NonNull String... filterTokens) {
        items.clear();
    }

    @Override
    protected void publishItems(Collection<? extends UsedHost> matchedItems) {
        notifyDataSetChanged();
    }

    static class HeaderHolder {
        public TextView title;
    }
}
