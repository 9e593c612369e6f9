/*
 * Binds the shared adapter logic to rule models. The constructor registers the rules database
 * adapter as the base adapter and installs an inner converter that looks up each rule's host. The
 * converter is a non-static inner class, so it reads mHostsDBAdapter when it runs. That field is
 * assigned after the converter is installed, but still before any conversion can run.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleWithForeign;

public class PFApiAdapter extends ApiAdapterAbstract<RuleDBModel, RuleWithForeign> {

    private PFRulesDBAdapter mRulesDBAdapter;
    private HostsDBAdapter mHostsDBAdapter;

    public PFApiAdapter(HostsDBAdapter hostsDBAdapter, PFRulesDBAdapter rulesDBAdapter) {
        mRulesDBAdapter = rulesDBAdapter;
        setDBAdapter(mRulesDBAdapter);
        setToApiConverter(new RuleToAliConverter());
        mHostsDBAdapter = hostsDBAdapter;
    }

    private class RuleToAliConverter implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleWithForeign> {

        @Override
        public RuleWithForeign toApiModel(RuleDBModel model) {
            HostDBModel host = mHostsDBAdapter.getItemByLocalId(model.getHostId());
            // The result is null when no host row exists for the rule's host id, or when that
            // host's server id is -1. Otherwise it is a RuleWithForeign that pairs the rule with
            // its host.
            return host == null ? null : host.getIdOnServer() == -1 ? null : new RuleWithForeign(model, host);
        }
    }
}
