/*
 * Sets up the shared ApiAdapterAbstract base for groups: it registers the group database adapter
 * and a converter that copies a group row into a GroupWithForeign.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupWithForeign;

public class GroupApiAdapter extends ApiAdapterAbstract<GroupDBModel, GroupWithForeign> {

    public GroupApiAdapter(final GroupDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<GroupDBModel, GroupWithForeign>() {
            @Override
            public GroupWithForeign toApiModel(GroupDBModel model) {
                // Only the title and the three references (SSH config, telnet config and parent
                // group) are carried over, in this constructor order.
                return new GroupWithForeign(model.getTitle(), model.getSshConfigId(), model.getTelnetConfigId(),
                        model.getParentGroupId());
            }
        });
    }
}
