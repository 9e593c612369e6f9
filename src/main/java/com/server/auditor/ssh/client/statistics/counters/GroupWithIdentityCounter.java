/*
 * Counts groups whose SSH config holds an identity marked visible. The test is the exact negation
 * of GroupWithoutIdentityCounter's, so for one group list the two counts add up to the list's
 * size.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.List;

public class GroupWithIdentityCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Groups (Identity)";
    }

    @Override
    public long getCount() {
        List<GroupDBModel> groupList = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (GroupDBModel groupDBModel : groupList) {
            SshProperties sshProperties = groupDBModel.getSshConfig();
            // A group with no SSH config, or with a missing or hidden identity, is skipped here
            // and counted by the without-identity counter instead.
            if (sshProperties != null) {
                Identity identity = sshProperties.getIdentity();
                if (identity != null && identity.isVisible()) {
                    count++;
                }
            }
        }
        return count;
    }
}
