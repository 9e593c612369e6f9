/*
 * Counts rules whose type string equals "Local Rule". RemoteRuleCounter and DynamicRuleCounter
 * scan the same kind of list for their own type strings, so a rule of any other type is counted by
 * none of them.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

import java.util.List;

public class LocalRuleCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "PFRules (Local)";
    }

    @Override
    public long getCount() {
        long count = 0;
        List<RuleDBModel> ruleList = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        for (RuleDBModel model : ruleList) {
            // The match is exact and case-sensitive, and a null type never matches.
            if ("Local Rule".equals(model.getType())) {
                count++;
            }
        }
        return count;
    }
}
