/*
 * Pushes telnet connection settings to the server through the API adapters and keeps the config's
 * identity in step. saveProperties stores the identity first and then posts a config built from
 * the properties. updateProperties loads the stored config by local id, copies the display and
 * port fields onto it, settles the identity in one of three branches, then puts it.
 * deleteProperties removes a hidden (not visible) identity before deleting the config itself.
 */
package com.server.auditor.ssh.client.hostops;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class TelnetConfigSync {
    /**
     * Returns null for null input; otherwise returns whatever id the API adapter's postItem gives
     * back.
     */
    public static Long saveProperties(TelnetProperties p){//Save via API


        if(p==null){return null;}
        // The identity is saved before the model is built, so its new id is written back into p
        // before toTelnetConfigModel runs; the id is set only when both the identity and the
        // returned id are non-null.
        Long aid = IdentityManager.saveIdentity(p.getIdentity());
        if(p.getIdentity() != null) {
            if (aid != null) {
                p.getIdentity().setId(aid);
            }
        }
        TelnetRemoteConfigDBModel config = p.toTelnetConfigModel();
        return AdapterRegistry.getInstance().getTelnetConfigApiAdapter().postItem(config);
    }

    /**
     * Returns the config's local database id, not its server id.
     */
    public static long updateProperties(long telnetConfigId, TelnetProperties p){//save via API
        TelnetRemoteConfigDBModel config = AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId);

        // Only charset, color scheme, font size, cursor blink and port are copied here; the
        // identity is handled below.
        config = applyProperties(config, p);
        config.setIdOnServer(config.getIdOnServer());
        Long aid;
        // Example: the stored identity id is 5. If p's identity has id 5, it is updated in place.
        // If p has no identity, the stored one is updated from p. If p's identity has id 7, a
        // hidden identity 5 is deleted and the new one is saved.
        if(p.getIdentity()!=null && config.getIdentityId()!=null && p.getIdentity().getId()==config.getIdentityId().longValue()){
            //Same identity as the stored one
            aid = IdentityManager.updateTelnetIdentity(config.getIdentityId(),p);
            config.setIdentityId(aid);
        }
        else if(p.getIdentity()==null){
            // When neither p nor the config has an identity, the config stays without one.
            if(config.getIdentityId()!=null){
                aid = IdentityManager.updateTelnetIdentity(config.getIdentityId(),p);
                config.setIdentityId(aid);
            }
        }
        else{
            //Another identity: drop the old hidden one and save the new one
            Long oldId = config.getIdentityId();
            if(oldId!=null){
                IdentityDBModel oldidentity =
                        AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(oldId);
                // Only a hidden identity is deleted; a visible one is left in the database.
                if(!oldidentity.isVisible()){
                    IdentityManager.deleteIdentity(oldId);
                }
            }
            aid = IdentityManager.saveIdentity(p.getIdentity());
            config.setIdentityId(aid);
        }
        AdapterRegistry.getInstance().getTelnetConfigApiAdapter().putItem(config);
        return config.getIdInDatabase();

    }

    /**
     * A hidden identity is deleted through the identity API adapter first, then the config is
     * deleted.
     */
    public static void deleteProperties(long telnetConfigId){//Delete with API
        //Get properties from db
        TelnetRemoteConfigDBModel config = AdapterRegistry.getInstance().getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId);
        Long aid = config.getIdentityId();
        if(aid!=null){
            IdentityDBModel entity = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(aid);
            if(!entity.isVisible()){
                AdapterRegistry.getInstance().getIdentityApiAdapter().deleteItem(entity);
            }
        }
        AdapterRegistry.getInstance().getTelnetConfigApiAdapter().deleteItem(config);
    }

    private static TelnetRemoteConfigDBModel applyProperties(TelnetRemoteConfigDBModel config, TelnetProperties p){
        config.setCharset(p.getCharset());
        config.setColorScheme(p.getColorScheme());
        config.setFontSize(p.getFontSize());
        config.setIsCursorBlink(p.isCursorBlink());
        config.setPort(p.getRemotePort());
        return config;
    }
}
