/*
 * Stores server rules locally, but only for rules whose host is already in the local host table,
 * linking each rule to that host's local row id. Rules with no host reference or with an unknown
 * host are dropped without any record of it; the rest are saved by local id when present, else by
 * server id.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;

public class BulkMergeRule extends BulkDataMergeService<RuleFullData> {

    private HostsDBAdapter mHostsDBAdapter = AdapterRegistry.getInstance().getHostsDBAdapter();
    private PFRulesDBAdapter mPfRulesDBAdapter = AdapterRegistry.getInstance().getPFRulesDBAdapter();

    @Override
    public void mergeFirstTime(RuleFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(RuleFullData data) {
        // Hosts must be merged before rules, since a rule whose host lookup fails is not written
        // at all.
        if(data != null && data.getHostId() != null) {
            int hostRemoteId = data.getHostId().getId();
            HostDBModel host = mHostsDBAdapter.getItemByRemoteId(hostRemoteId);
            if(host != null) {
                // The local and remote ports are unboxed here, so both must be non-null; -1L and 0
                // are passed as fixed values for every rule.
                RuleDBModel model = new RuleDBModel(host.getIdInDatabase(), data.getType(), data.getBoundAddress(),
                        data.getLocalPort().intValue(), data.getHost(), data.getRemotePort().intValue(), -1L, data.getId(), 0);
                model.setUpdatedAtTime(data.getUpdatedAt());
                if(data.getLocalId() == null) {
                    mPfRulesDBAdapter.editByRemoteId(data.getId(), model);
                } else {
                    model.setIdInDatabase(data.getLocalId());
                    mPfRulesDBAdapter.editByLocalId(data.getLocalId().intValue(), model);
                }
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // Ids in deletedItems.pfRules are server ids.
        for (Long i : deletedItems.pfRules) {
            mPfRulesDBAdapter.removeItemByRemoteId(i);
        }
    }

}
