package com.server.auditor.ssh.client.util.groups;

import android.text.TextUtils;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Telnet counterpart of the SSH resolver; the nearest group in the chain wins for each field, and
 * there is no snippet or key inheritance.
 */
public class GroupTelnetPropertiesResolver {

/**
 * Will Return TelnetProperties object from group configs if specified.
 *
 * @param group_id
 * @return TelnetProperties object that contains cumulative data from bottom to top.
 *
 */

public static TelnetProperties resolveTelnetProperties(Long group_id) {
GroupDBAdapter db = AdapterRegistry.getInstance().getGroupDBAdapter();
IdentityDBAdapter idb = AdapterRegistry.getInstance().getIdentityDBAdapter();
TelnetConfigDBAdapter sdb = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
Long current_group = group_id;

        TelnetProperties props = new TelnetProperties();

        // Each field is filled only while still unset, walking from the given group up to the
        // root.
        while(current_group != null){
        GroupDBModel current = db.getItemByLocalId(current_group);
        if(current != null) {
        if(current.getTelnetConfigId() != null){
        TelnetRemoteConfigDBModel ssh = sdb.getItemByLocalId(current.getTelnetConfigId());
        if(props.getRemotePort()==null){//We have not specified port yet
        // A port of 0 counts as unset so a parent's port can apply.
        if(ssh.getPort() != null && ssh.getPort()!=0){
        //Now we can take from db
        props.setRemotePort(ssh.getPort());
        }
        }
        if(props.getColorScheme() == null){//First appearance
        props.setColorScheme(ssh.getColorScheme());
        }
        if(props.getFontSize() == null){//First appearance
        if(ssh.getFontSize() != null) {
        props.setFontSize(ssh.getFontSize());
        }
        }
        // An empty charset counts as unset, so a parent's charset can replace it.
        if(TextUtils.isEmpty(props.getCharset())){//Null or empty
        props.setCharset(ssh.getCharset());
        }
        if(props.getIdentity()==null){
        //You have not provided identity yet
        if(ssh.getIdentityId() != null){
        props.setIdentity(idb.getItemByLocalId(ssh.getIdentityId().longValue()).convertToIdentity());
        }
        }else{
        // Only a hidden identity gets blank fields filled from parents; a visible one is kept
        // whole.
        if(!props.getIdentity().isVisible()){
        applyIdentity(props.getIdentity(), ssh);
        }
        }
        }

        current_group = current.getParentGroupId();
        }else{
        current_group = null;
        }
        }

        return props;

        }

// Fills the blank fields of a hidden identity from the config's hidden identity
private static void applyIdentity(Identity identity, TelnetRemoteConfigDBModel ssh){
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
        }
        }
        }


/**
 * Will Create telnet properties if has group_id, then will return host
 * @param host
 */
public static Host attachTelnetProperties(Host host){
        TelnetProperties gProps = null;
        if(host.getGroup() != null){
        gProps = resolveTelnetProperties(Long.valueOf(host.getGroup().getIdInDatabase()));
        }
        // Local connections receive the group values in their local properties.
        if(host.getItem() == ConnectionType.local && gProps != null){
        host.getLocalProperties().mergeWith(gProps);
        }else if(host.getTelnetProperties() != null){
        if(gProps != null)host.getTelnetProperties().mergeWith(gProps);
        }else{
        // The host always ends up with telnet properties, empty defaults when no group supplies
        // any.
        if(gProps!=null)
        host.applyProperties(ConnectionType.telnet, gProps);
        else
        //Last chance to load default!
        host.applyProperties(ConnectionType.telnet, new TelnetProperties());

        }
        return host;
        }


        }
