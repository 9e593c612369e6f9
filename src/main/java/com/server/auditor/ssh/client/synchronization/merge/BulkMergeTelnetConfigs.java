/*
 * Converts telnet configurations from the sync server into local rows and deletes those the server
 * removed. initDBModel builds each row: a port or font size of 0 becomes null and flags the row
 * with status 1, and the color scheme goes through VariablesConverter. The identity link is either
 * resolved from the server's identity id or, when identities are not synced, carried over from the
 * existing local row. The finished row then overwrites the one found by local id, or by server id
 * when no local id is given; the first sync uses the same path.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class BulkMergeTelnetConfigs extends BulkDataMergeService<TelnetConfigFullData> {

    private TelnetConfigDBAdapter mTelnetConfigDBAdapter;
    private IdentityDBAdapter mIdentityDBAdapter;

    public BulkMergeTelnetConfigs() {
        super();
        mTelnetConfigDBAdapter = AdapterRegistry.getInstance().getTelnetConfigDBAdapter();
        mIdentityDBAdapter = AdapterRegistry.getInstance().getIdentityDBAdapter();
    }


    @Override
    public void mergeFirstTime(TelnetConfigFullData apiModel) {
        mergeDefaultTime(apiModel);
    }

    @Override
    public void mergeDefaultTime(TelnetConfigFullData apiModel) {
        if (apiModel != null) {

            TelnetRemoteConfigDBModel dbModel = initDBModel(apiModel);

            if (apiModel.getLocalId() == null) {
                mTelnetConfigDBAdapter.editByRemoteId(apiModel.getId(), dbModel);
            } else {
                // Giving the model the local id keeps that id on the stored row when it is
                // overwritten.
                dbModel.setIdInDatabase(apiModel.getLocalId());
                mTelnetConfigDBAdapter.editByLocalId(apiModel.getLocalId().intValue(), dbModel);
            }
        }
    }

    private TelnetRemoteConfigDBModel initDBModel(TelnetConfigFullData apiModel) {
        WithRecourseId identityIdWithRecourseId = apiModel.getIdentityId();
        TelnetRemoteConfigDBModel dbModel = new TelnetRemoteConfigDBModel();
        // Status is set to 0 before setPort and setFontSize because either of them may raise it to
        // 1; moving this line after them would lose that flag.
        dbModel.setStatus(0);
        setPort(apiModel, dbModel);
        setFontSize(apiModel, dbModel);
        temporarySetBooleanFields(dbModel);
        dbModel.setColorScheme(VariablesConverter.convertFromApiColorScheme(apiModel.getColorScheme()));
        dbModel.setCharset(apiModel.getCharset());
        dbModel.setIdOnServer(apiModel.getId());
        dbModel.setUpdatedAtTime(apiModel.getUpdatedAt());
        // With identity sync on, the server's identity id is mapped to the local identity row; if
        // that identity is not stored locally, the config is saved without one.
        if (SyncServiceHelper.isIdentitySynced()) {
            if (identityIdWithRecourseId != null) {
                IdentityDBModel identityDBModel = mIdentityDBAdapter.getItemByRemoteId(identityIdWithRecourseId.getId());
                if (identityDBModel != null) {
                    dbModel.setIdentityId(identityDBModel.getIdInDatabase());
                }
            }
        } else {
            // Identities are not synced: keep the identity of the existing local config
            if (apiModel.getLocalId() != null) {
                // If no row exists for this local id, the identity is left unset.
                TelnetRemoteConfigDBModel oldTelnetRemoteConfigDBModel = mTelnetConfigDBAdapter.getItemByLocalId(apiModel.getLocalId());
                if (oldTelnetRemoteConfigDBModel != null && oldTelnetRemoteConfigDBModel.getIdentityId() != null) {
                    dbModel.setIdentityId(oldTelnetRemoteConfigDBModel.getIdentityId());
                }
            }
        }
        return dbModel;
    }

    /**
     * Cursor blink is always stored as false, whatever the server sent.
     */
    private void temporarySetBooleanFields(TelnetRemoteConfigDBModel dbModel) {
        dbModel.setIsCursorBlink(false);
    }

    private void setFontSize(TelnetConfigFullData apiModel, TelnetRemoteConfigDBModel dbModel) {
        Integer fontSize = apiModel.getFontSize();
        // Examples: a font size of 0 gives null and status 1, null gives null with status
        // unchanged, and 14 is stored as 14.
        if (fontSize != null && fontSize == 0) {
            dbModel.setFontSize(null);
            dbModel.setStatus(1);
        } else {
            dbModel.setFontSize(fontSize);
        }
    }

    private void setPort(TelnetConfigFullData apiModel, TelnetRemoteConfigDBModel dbModel) {
        Integer port = apiModel.getPort();
        // Same rule as the font size: port 0 is stored as null and sets status 1, while null or 22
        // pass through unchanged.
        if (port != null && port == 0) {
            dbModel.setPort(null);
            dbModel.setStatus(1);
        } else {
            dbModel.setPort(port);
        }
    }

    @Override
    public void deleteItems(DeleteSet deleteSet) {
        // Each entry in deleteSet.telnetConfigs is a server id; a null deleteSet or list throws.
        for (Long aLong : deleteSet.telnetConfigs) {
            mTelnetConfigDBAdapter.removeItemByRemoteId(aLong);
        }
    }
}
