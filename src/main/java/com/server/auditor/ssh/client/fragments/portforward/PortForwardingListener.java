/*
 * Handles list actions on port-forwarding rules and reports the results through ResultCallback.
 * Selecting a rule starts it on its host unless it is already running. Deleting stops each rule,
 * removes it through the PF API adapter and then starts a full sync. Editing loads the rule and
 * hands it to the subclass through runRule. Connection-oriented actions either do nothing or, for
 * replication, throw.
 */
package com.server.auditor.ssh.client.fragments.portforward;

import android.content.Context;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.adapters.PFApiAdapter;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.groups.GroupSshPropertiesResolver;

public abstract class PortForwardingListener implements ConnectionActionListener {

    public interface  ResultCallback {
        public void onSuccess();
        public void onError(String errorMessage);
    }

    /**
     * Receives onError when a selected rule is already running, and onSuccess once after each
     * delete batch.
     */
    private final ResultCallback fragment;
    private Context context;
    private final PFRulesDBAdapter rulesDb;
    private final PFApiAdapter apiAdapter;

    public PortForwardingListener(Context context, ResultCallback fragment, PFRulesDBAdapter rulesDb) {
        this.fragment = fragment;
        this.context = context;
        this.rulesDb = rulesDb;
        this.apiAdapter = AdapterRegistry.getInstance().getPFApiAdapter();
    }

    @Override
    public void onConnect(Connection connection) {
        //do nothing for PF
    }

    @Override
    public void editConnection(Connection connection) {
    }

    @Override
    public void onReplicate(Connection connection) {
        // Throws instead of ignoring the call, because duplicating a rule is not supported through
        // this listener.
        throw new NoSuchMethodError("PF state listener must not create duplicate");
    }

    @Override
    public void onEdit(long ruleId) {
        PFRulesDBAdapter pfRulesDBAdapter = AdapterRegistry.getInstance().getPFRulesDBAdapter();
        // The loaded model is passed to runRule unchecked, so a subclass may receive null when no
        // rule has this id.
        RuleDBModel ruleDBModel = pfRulesDBAdapter.getItemByLocalId(ruleId);
        runRule(ruleId, ruleDBModel);
    }

    @Override
    public void onConnectionSelected(Connection connection, long localId) {
        // Running ids are ints, so the local id is narrowed before the check. A running rule is
        // reported through onError and is not started twice, and a rule that cannot be found is
        // ignored silently.
        if (SessionManager.getInstance().getRunningRuleIds().contains((int) localId)) {
            fragment.onError("This Rule already started");
        } else {
            RuleDBModel ruleDBModel = rulesDb.getItemByLocalId(localId);
            if (ruleDBModel != null) {
                Host host = AdapterRegistry.getInstance().getHostsDBAdapter().getApplicationModel(ruleDBModel.getHostId());
                startRuleOnHost(host, ruleDBModel, localId);
            }
        }
    }

    @Override
    public void onDelete(long[] items) {
        // Each rule is stopped before it is deleted, so no forwarding keeps running for a removed
        // rule. onSuccess and the full sync run once after the loop, even for an empty array.
        for (long id : items) {
            SessionManager.getInstance().stopRule(id);

            RuleDBModel ruleDBModel = rulesDb.getItemByLocalId(id);
            apiAdapter.deleteItem(ruleDBModel);
        }

        fragment.onSuccess();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    public void startRuleOnHost(Host host, IPFRule rule, long localId) {
        // Nothing starts when the network check fails; the check itself shows a dialog. The host's
        // group SSH properties are attached before forwarding starts.
        if (AppUtils.checkNetworkOrShowDialog(context)) {
            GroupSshPropertiesResolver.attachSshProperties(host);
            host.applyProperties(ConnectionType.telnet, null);
            SessionManager.getInstance().startPortForwarding(host, rule, localId);
        }
    }

    public abstract void runRule(long localId, RuleDBModel rule);

}
