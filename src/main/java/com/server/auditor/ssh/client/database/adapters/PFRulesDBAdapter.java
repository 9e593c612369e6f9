/*
 * Maps port_forwarding rows to RuleDBModel and builds view items for the rule list by joining each
 * rule with its host, fetched through the hosts adapter from AdapterRegistry. It also formats a
 * rule as ssh command-line options for display.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.viewitems.PFRuleViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for port_forwarding rules.
 */
public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public PFRulesDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "port_forwarding";
    }

    @Override
    public RuleDBModel createItemFromCursor(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    @Override
    public RuleDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    /**
     * The rules not deleted whose host still exists, each marked active when its id is among the
     * running rule ids.
     */
    public List<PFRuleViewItem> getItemsForBaseAdapter(List<Integer> activeRuleIds) {
        HostsDBAdapter hostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
        List<PFRuleViewItem> items = new ArrayList<>();
        // One host lookup runs per rule, and rules whose host lookup returns null are dropped from
        // the list.
        for (RuleDBModel rule : getItemListWhichNotDeleted()) {
            Host host = hostsDBAdapter.getApplicationModel(rule.getHostId());
            if (host != null) {
                // A null activeRuleIds list marks every rule inactive.
                items.add(new PFRuleViewItem(host.getDisplayName(), host.getSshProperties(),
                        host.getConnectionInfo().name(), rule.getIdInDatabase(), rule.getType(),
                        rule.getBoundAddress(), rule.getLocalPort(), rule.getHost(), rule.getRemotePort(),
                        activeRuleIds != null && activeRuleIds.contains(rule.getId())));
            }
        }
        return items;
    }

    /**
     * The rule in ssh option form, e.g. "-L 127.0.0.1:8080:db:5432" or "-D 1080".
     */
    public static String makeDescriptionString(String type, String boundAddress, int localPort, String host,
                                               int remotePort) {
        // Any type other than "Remote Rule" or "Dynamic Rule" is treated as local and gets -L.
        String option = "Remote Rule".equals(type) ? "-R " : "Dynamic Rule".equals(type) ? "-D " : "-L ";
        String bind = TextUtils.isEmpty(boundAddress) ? "" : boundAddress + ":";
        // Dynamic rules carry only a local port; e.g. "Remote Rule", a null address, 2222,
        // "localhost", 22 gives "-R 2222:localhost:22", since an empty or null address adds no
        // prefix.
        return "Dynamic Rule".equals(type) ? option + bind + localPort
                : option + bind + localPort + ":" + host + ":" + remotePort;
    }
}
