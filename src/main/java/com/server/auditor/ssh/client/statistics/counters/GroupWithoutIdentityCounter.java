/*
 * Counts groups that lack a visible identity: those with no SSH config, an SSH config with no
 * identity, or an identity whose isVisible is false. This is the exact complement of
 * GroupWithIdentityCounter's test, so the two results sum to the size of one group list.
 */
package com.server.auditor.ssh.client.statistics.counters;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import java.util.List;

public class GroupWithoutIdentityCounter implements ObjectCounter {
    @Override
    public String getLabel() {
        return "Groups (Without Identity)";
    }

    @Override
    public long getCount() {
        List<GroupDBModel> groupList = AdapterRegistry.getInstance().getGroupDBAdapter().getItemListWhichNotDeleted();
        long count = 0;
        for (GroupDBModel groupDBModel : groupList) {
            SshProperties sshProperties = groupDBModel.getSshConfig();
            if (sshProperties != null) {
                Identity identity = sshProperties.getIdentity();
                if (identity == null || !identity.isVisible()) {
                    count++;
                }
            } else {
                // A group with no SSH config at all counts as having no identity; for example,
                // three groups with null configs add 3.
                count++;
            }
        }
        return count;
    }
}
