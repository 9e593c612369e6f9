/*
 * Sets up the ApiAdapterAbstract base for SSH keys; the converter passes the whole database row to
 * SshKey.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKey;

public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel, SshKey> {

    public SshKeyApiAdapter(final SshKeyDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<SshKeyDBModel, SshKey>() {
            @Override
            public SshKey toApiModel(SshKeyDBModel model) {
                // SshKey reads the fields it needs from the database model itself, so the choice
                // of key data to send is made there, not here.
                return new SshKey(model);
            }
        });
    }
}
