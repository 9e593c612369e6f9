/*
 * Feeds the navigation drawer list, turning each TitleIconProvider into a row with a title, an
 * icon and a count badge. getView reuses a recycled row or inflates a new one through createView,
 * which caches the child views in a ViewHolder tag. bindView then colours the row and, if the row
 * is checked, swaps in the active icon from ICON_MAP. Badge counts are read from the
 * SessionManager singleton on each bind, so they change only when the list rebinds its rows.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.connections.ConnectionsFragment;
import com.server.auditor.ssh.client.fragments.portforward.PortForwardFragment;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.sftp.SftpFragment;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DrawerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<TitleIconProvider> items;
    private LayoutInflater inflater;
    private int normalColor;
    private int selectedColor;
    // Menu icon -> icon shown while the item is checked
    private static Map<Integer, Integer> ICON_MAP = new HashMap<Integer, Integer>();

    static {
        // Any icon that a checked row can show must be a key here, because bindView looks up the
        // active icon by the item's normal icon resource.
        ICON_MAP.put(R.drawable.menu_profile, R.drawable.menu_profile_active);
        ICON_MAP.put(R.drawable.menu_terminals, R.drawable.menu_terminals_active);
        ICON_MAP.put(R.drawable.menu_hosts, R.drawable.menu_hosts_active);
        ICON_MAP.put(R.drawable.menu_keychain, R.drawable.menu_keychain_active);
        ICON_MAP.put(R.drawable.menu_portforward, R.drawable.menu_portforward_active);
        ICON_MAP.put(R.drawable.menu_settings, R.drawable.menu_settings_active);
        ICON_MAP.put(R.drawable.menu_sftp, R.drawable.menu_sftp_active);
        ICON_MAP.put(R.drawable.menu_support, R.drawable.menu_support_active);
        ICON_MAP.put(R.drawable.menu_knownhosts, R.drawable.menu_knownhosts_active);
        ICON_MAP.put(R.drawable.menu_history, R.drawable.menu_history_active);
        ICON_MAP.put(R.drawable.menu_snippets, R.drawable.menu_snippets_active);
    }

    public DrawerListAdapter(Context context, List<TitleIconProvider> items) {
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both text colours are resolved once here and reused for every bind.
        normalColor = context.getResources().getColor(R.color.primary_text);
        selectedColor = context.getResources().getColor(R.color.primary_dark);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries the ViewHolder tag set by createView, so only new rows
        // are inflated.
        if (convertView == null) {
            convertView = createView(parent);
        }
        bindView(convertView, items.get(position));
        return convertView;
    }

    private void bindView(View view, TitleIconProvider viewItem) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The checked state comes from the row view, not the item, so this cast requires
        // drawer_list_item's root to be a CheckableRelativeLayout.
        if (((CheckableRelativeLayout) view).isChecked()) {
            viewHolder.titleView.setTextColor(selectedColor);
            viewHolder.iconView.setImageResource(ICON_MAP.get(viewItem.getIconRes()));
        } else {
            viewHolder.titleView.setTextColor(normalColor);
            viewHolder.iconView.setImageResource(viewItem.getIconRes());
        }

        viewHolder.titleView.setText(viewItem.getTitleRes());

        // Only three item types show a badge. The port-forward item shows the number of running
        // rule ids, the connections item the number of used hosts, and the SFTP item the number of
        // sessions. Every other item keeps 0.
        int count = 0;
        if (viewItem instanceof PortForwardFragment) {
            count = getConnectionCount();
        } else if (viewItem instanceof ConnectionsFragment) {
            count = SessionManager.getInstance().getUsedHosts().size();
        } else if (viewItem instanceof SftpFragment) {
            count = getForwardCount();
        }

        if (count != 0) {
            viewHolder.countView.setVisibility(View.VISIBLE);
            viewHolder.countView.setText(String.valueOf(count));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so a row has the same layout
            // whether or not a count shows.
            viewHolder.countView.setVisibility(View.INVISIBLE);
        }
    }

    private View createView(ViewGroup parent) {
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view; the list adds it.
        View view = inflater.inflate(R.layout.drawer_list_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView) view.findViewById(R.id.title);
        viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
        viewHolder.countView = (TextView) view.findViewById(R.id.special_items_number);

        view.setTag(viewHolder);

        return view;
    }

    private int getConnectionCount() {
        return SessionManager.getInstance().getRunningRuleIds().size();
    }

    private int getForwardCount() {
        return SessionManager.getInstance().getSessions().size();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.divider, parent, false);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position shares header id 0, so the sticky list shows a single divider header for
        // the whole drawer.
        return 0;
    }

    /**
     * Keeps the row's child views so that rebinding a recycled row needs no findViewById lookups.
     */
    private class ViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView countView;
    }
}
