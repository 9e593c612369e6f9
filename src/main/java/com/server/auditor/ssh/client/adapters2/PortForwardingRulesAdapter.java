/*
 * Lists port-forwarding rules with sticky headers that split active from inactive rules. Each
 * row's icon and close control come from SessionManager's running rule ids. setRules must be
 * called before the list is drawn, because rules stays null until then and getCount would throw.
 * Filtering follows the same clear-then-append pattern: applyTokens empties rules and findMatches
 * refills it from the allRules copy. The list being changed is the one the caller passed in.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmenex.terminal.session2.BackgroundSession;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.models.holders.PortForwardingRuleItem;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.util.AppUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PortForwardingRulesAdapter extends SectionGridAdapter {

    /**
     * Icon tables keyed by these three labels. bindRuleState looks them up with the rule's
     * getLocalHost value, and any other value leaves the icon as it was.
     */
    private static final Map<String, Integer> activeIcons = new HashMap<String, Integer>();
    private static final Map<String, Integer> inactiveIcons = new HashMap<String, Integer>();

    static {
        activeIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_active_circle);
        activeIcons.put("Local Rule", R.drawable.ic_pf_local_active_circle);
        activeIcons.put("Remote Rule", R.drawable.ic_pf_remote_active_circle);
        inactiveIcons.put("Dynamic Rule", R.drawable.ic_pf_dynamic_inactive_circle);
        inactiveIcons.put("Local Rule", R.drawable.ic_pf_local_inactive_circle);
        inactiveIcons.put("Remote Rule", R.drawable.ic_pf_remote_inactive_circle);
    }

    /**
     * Null until setRules; then it is the caller's own list, shown and filtered in place.
     */
    private List<PFRuleViewItem> rules;
    private List<PFRuleViewItem> allRules = new ArrayList<PFRuleViewItem>();

    @Override
    public Object getItem(int position) {
        return ruleAt(position);
    }

    public PortForwardingRulesAdapter(Context context) {
        super(context);
        this.allRules = new ArrayList<PFRuleViewItem>();
    }

    @Override
    public int getCount() {
        return rules.size();
    }

    public PFRuleViewItem ruleAt(int position) {
        return rules.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only tagged views are reused, because the holder comes from the tag.
        if (convertView == null || convertView.getTag() == null)
            convertView = createView(inflater, parent);

        PFRuleViewItem item = rules.get(position);

        PortForwardingRuleItem holder = (PortForwardingRuleItem) convertView.getTag();
        // The row title combines the rule title, identity username and remote port through
        // AppUtils.formatAddress.
        holder.name.setText(AppUtils.formatAddress(item.getTitle(),
                                                   item.getRemoteSshProperties().getIdentityUsername(),
                                                   item.getRemoteSshProperties().getRemotePort()));
        // The rule id is used both to find a running rule and to build the close listener.
        holder.itemId = item.getRuleId();
        holder.activeProperties = item.getActiveProperties();
        holder.description.setText(item.getDescription());
        holder.rule = item;

        // Must follow the assignments above, because bindRuleState reads holder.itemId and
        // holder.rule.
        bindRuleState(holder);

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Keeps the caller's list itself as rules, so findMatches and applyTokens change that list in
     * place. allRules is a separate copy.
     */
    public void setRules(List<PFRuleViewItem> items) {
        if (items == null)
            throw new IllegalArgumentException("Items is null");

        this.rules = items;

        this.allRules.clear();
        this.allRules.addAll(this.rules);
    }

    /**
     * Has three outcomes. A rule that is not running gets an inactive icon and a hidden close
     * container. A running rule whose handle reports not connected gets the close container shown
     * with an inactive icon. A running, connected rule gets the active icon.
     */
    private void bindRuleState(PortForwardingRuleItem holder) {
        holder.active = false;

        Map<String, Integer> icons = inactiveIcons;

        holder.container.setVisibility(View.GONE);

        List<Integer> sessionIds = SessionManager.getInstance().getRunningRuleIds();
        // The long id is narrowed to int so that it autoboxes to an Integer. A boxed Long would
        // never equal the list's Integer elements.
        if (sessionIds != null && sessionIds.contains((int)holder.itemId)) {
            boolean isForegroundSession = !SessionManager.getInstance()
                    .getTerminalHandle(holder.itemId).isConnected();

            if (isForegroundSession) {
                holder.container.setVisibility(View.VISIBLE);
                // A new listener is set on each bind, so a recycled row stops the rule it
                // currently shows.
                holder.container.setOnClickListener(createCloseListener(holder.itemId));
            } else {
                holder.active = true;
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }

        if (holder.active)
            icons = activeIcons;
        else
            icons = inactiveIcons;

        // If the key is not found, the icon is left unchanged, which keeps whatever icon the
        // recycled view last had.
        Integer iconRes = icons.get(holder.rule.getLocalHost());

        if (iconRes != null)
            holder.icon.setImageResource(iconRes);
    }

    /**
     * Captures only the rule id. The handle is looked up before stopRule, and its listener is
     * cleared afterwards.
     */
    private View.OnClickListener createCloseListener(final long ruleId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundSession handle =
                        SessionManager.getInstance().getTerminalHandle(ruleId);
                SessionManager.getInstance().stopRule(ruleId);
                handle.setListener(null);
            }
        };
    }

    /**
     * Only two ids are possible: the hash of the localized active header string or of the inactive
     * one. Grouping depends on these two ids being different, not on the text they hash.
     */
    @Override
    public long getHeaderId(int position) {
        PFRuleViewItem item = ruleAt(position);
        String header = context.getString(R.string.inactive_connection);

        if (item.isActive())
            header = context.getString(R.string.active_connection_header);

        return header.hashCode();
    }

    /**
     * Appends to rules without clearing it and relies on applyTokens having run first. A rule
     * matching by URI, description or name is added only once.
     */
    @Override
    protected Collection findMatches(String filter) {
        if (TextUtils.isEmpty(filter)) {
            rules.addAll(allRules);
        } else {
            for (PFRuleViewItem item : allRules) {
                URI uri = item.getUri();
                if (uri != null) {
                    // URI, description and title are all lowercased before matching.
                    String uriStr = uri.toString().toLowerCase(Locale.getDefault());
                    if (uriStr.contains(filter) && !rules.contains(item)) {
                        rules.add(item);
                    }
                }

                String description = item.getDescription();
                if (description != null) {
                    description = description.toLowerCase(Locale.getDefault());
                    if (description.contains(filter) && !rules.contains(item)) {
                        rules.add(item);
                    }
                }

                String name = item.getTitle();
                if (name != null) {
                    name = name.toLowerCase(Locale.getDefault());
                    if (name.contains(filter) && !rules.contains(item)) {
                        rules.add(item);
                    }
                }
            }
        }
        return rules;
    }

    @Override
    protected void applyTokens(@NonNull String[] filterTokens) {
        // Empties the list passed to setRules, because rules is that list rather than a copy.
        rules.clear();
    }

    /**
     * Header text is chosen from the isActive flag of the row at the given position.
     */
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

        PFRuleViewItem item = ruleAt(position);
        holder.title.setText(R.string.inactive_pf_rules);

        if (item.isActive())
            holder.title.setText(R.string.active_pf_rules);

        return convertView;
    }

    class HeaderHolder {
        public TextView title;
    }
}
