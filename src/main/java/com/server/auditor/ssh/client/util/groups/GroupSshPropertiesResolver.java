/*
 * Builds SshProperties for a group by walking from that group up through its parents. Each field
 * is taken from the nearest group whose ssh config supplies it, so deeper groups win over their
 * ancestors. attachSshProperties runs this for a host's group and then either merges the result
 * into the host's existing properties or applies it, falling back to fresh defaults. applyIdentity
 * fills the blank fields of a hidden identity from hidden identities found higher up.
 */
package com.server.auditor.ssh.client.util.groups;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class GroupSshPropertiesResolver {

    /**
     * Will Return SshProperties object from group configs if specified.
     *
     * @param group_id
     * @return SshProperties object that contains cumulative data from bottom to top.
     *
     */

    public static SshProperties resolveSshProperties(Long group_id) {
        // The adapters are fetched once and reused for every level of the walk.
        GroupDBAdapter db = AdapterRegistry.getInstance().getGroupDBAdapter();
        IdentityDBAdapter idb = AdapterRegistry.getInstance().getIdentityDBAdapter();
        SshConfigDBAdapter sdb = AdapterRegistry.getInstance().getSshConfigDBAdapter();
        SnippetDBAdapter smb = AdapterRegistry.getInstance().getSnippetDBAdapter();


        Long current_group = group_id;

        SshProperties props = new SshProperties();

        while(current_group != null){
            GroupDBModel current = db.getItemByLocalId(current_group);
            if(current != null) {
                if(current.getSshConfigId() != null){
                    SshRemoteConfigDBModel ssh = sdb.getItemByLocalId(current.getSshConfigId());
                    // Null and 0 both count as unset, so an ancestor's port can fill the field.
                    // Example: a group with port 0 under a parent with port 2222 resolves to 2222.
                    if(props.getRemotePort()==null){//We have not specified port yet
                        if(ssh.getPort() != null && ssh.getPort()!=0){
                            //Now we can take from db
                            props.setRemotePort(ssh.getPort());
                        }
                    }
                    // A null scheme is copied as is and still counts as unset, so the nearest
                    // non-null value up the chain ends up being used.
                    if(props.getColorScheme() == null){//First appearance
                        props.setColorScheme(ssh.getColorScheme());
                    }
                    if(props.getFontSize() == null){//First appearance
                        if(ssh.getFontSize() != null) {
                            props.setFontSize(ssh.getFontSize());
                        }
                    }
                    // An empty charset is also replaced by an ancestor's charset.
                    if(TextUtils.isEmpty(props.getCharset())){//Null or empty
                        props.setCharset(ssh.getCharset());
                    }
                    // The first identity found is converted from the database whether it is
                    // visible or not; later levels can only fill the blanks of a hidden one.
                    if(props.getIdentity()==null){
                        //You have not provided identity yet
                        if(ssh.getIdentityId() != null){
                            props.setIdentity(idb.getItemByLocalId(ssh.getIdentityId().longValue()).convertToIdentity());
                        }
                    }else{
                        // A visible identity is used exactly as found. A hidden one gets its empty
                        // username, password or key filled from an ancestor.
                        if(!props.getIdentity().isVisible()){
                            applyIdentity(props.getIdentity(), ssh);
                        }
                    }

                    if(props.getSnippet() == null){
                        if(ssh.getStartupSnippetId() != null){
                            SnippetDBModel item = smb.getItemByLocalId(ssh.getStartupSnippetId());
                            // If the snippet row is missing, the field stays null, so a higher
                            // group's startup snippet can still be taken.
                            props.setSnippet(item != null ? new SnippetItem(item) : null );
                        }
                    }
                }

                // Moves to the parent group; the loop stops at a root or at a missing group.
                current_group = current.getParentGroupId();
            }else{
                current_group = null;
            }
        }

        return props;

    }

    // Fills the blank fields of a hidden identity from the config's hidden identity
    private static void applyIdentity(Identity identity, SshRemoteConfigDBModel ssh){
        // Only a hidden ancestor identity contributes here, and only to fields that are null or
        // empty.
        if(ssh != null && ssh.getIdentityId() != null) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(ssh.getIdentityId());
            if(!identityDBModel.isVisible()) {
                if (TextUtils.isEmpty(identity.getUsername())) {//Null or empty
                    if (!TextUtils.isEmpty(identityDBModel.getUsername())) {
                        identity.setUsername(identityDBModel.getUsername());
                    }
                }
                if (TextUtils.isEmpty(identity.getPassword())) {//Null or empty
                    if (!TextUtils.isEmpty(identityDBModel.getPassword())) {
                        identity.setPassword(identityDBModel.getPassword());
                    }
                }
                if (identity.getSshKey() == null) {
                    if (identityDBModel.getSshKeyId() != null) {
                        identity.setSshKey(AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(identityDBModel.getSshKeyId().longValue()));
                    }
                }
            }
        }
    }


    /**
     * Will Create ssh properties if has group_id, then will return host
     * @param host
     */
    public static Host attachSshProperties(Host host){
        // A host without a group keeps gProps null and so merges nothing from groups.
        SshProperties gProps = null;
        if(host.getGroup() != null){
            gProps = resolveSshProperties(Long.valueOf(host.getGroup().getIdInDatabase()));
        }
        // The branches are tried in order. A local host with group properties merges them into its
        // local properties. Otherwise, existing ssh properties absorb the group properties if
        // there are any. Otherwise, the host gets its properties applied, as below.
        if(host.getItem() == ConnectionType.local && gProps != null){
            host.getLocalProperties().mergeWith(gProps);
        }else if(host.getSshProperties() != null){
            if(gProps != null)host.getSshProperties().mergeWith(gProps);
        }else{
            // A host reaching this branch always ends with an SshProperties applied, either the
            // group's or a fresh default object.
            if(gProps!=null)
                host.applyProperties(ConnectionType.ssh, gProps);
            else
                //Last chance to load default!
                host.applyProperties(ConnectionType.ssh, new SshProperties());

        }
        return host;
    }


}
