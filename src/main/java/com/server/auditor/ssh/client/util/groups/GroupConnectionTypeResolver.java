/*
 * Works out which connection types a group and its ancestors configure. It walks parent links
 * upward from the given group and notes whether any level has an ssh config or a telnet config. It
 * returns both as soon as both have been seen, otherwise ssh, telnet or none. A null group id, or
 * a group missing from the database, leads to none for that path.
 */
package com.server.auditor.ssh.client.util.groups;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

public class GroupConnectionTypeResolver {
    public static ConnectionType resolveConnectionType(Long group_id) {
        GroupDBAdapter db = AdapterRegistry.getInstance().getGroupDBAdapter();
        Long current_group = group_id;

        boolean _ssh = false;
        boolean _telnet = false;

        // The walk ends at a root (null parent) or at a missing group. Example: group 3 has a
        // telnet config and its parent 1 has an ssh config, giving both_ssh_telnet on the second
        // step.
        while(current_group != null){
            GroupDBModel current = db.getItemByLocalId(current_group);
            if(current != null){
                if(current.getSshConfigId() != null){
                    _ssh = true;
                }
                if(current.getTelnetConfigId() != null){
                    _telnet = true;
                }

                if(_ssh && _telnet){
                    return ConnectionType.both_ssh_telnet;
                }

                current_group = current.getParentGroupId();
            }else{
                current_group = null;
            }
        }

        if (_ssh){
            return ConnectionType.ssh;
        }
        if (_telnet){
            return ConnectionType.telnet;
        }

        return ConnectionType.none;

    }
}
