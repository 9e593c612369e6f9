/*
 * Counts the rules in the PF rules adapter's getItemListWhichNotDeleted list whose type string
 * equals "Dynamic Rule". The reporter sends this count under the label "PFRules (Dynamic)".
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

import java.util.List;

public class DynamicRuleCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "PFRules (Dynamic)";
    }

    @Override
    public long getCount() {
        long count = 0;
        List<RuleDBModel> ruleList = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        for (RuleDBModel model : ruleList) {
            // Calling equals on the literal means a rule with a null type is not counted, where
            // calling it on the type would throw.
            if ("Dynamic Rule".equals(model.getType())) {
                count++;
            }
        }
        return count;
    }
}
