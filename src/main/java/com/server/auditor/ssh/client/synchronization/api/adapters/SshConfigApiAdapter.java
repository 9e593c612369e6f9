/*
 * Sets up the ApiAdapterAbstract base for SSH configs, with a converter that copies a config row
 * into a SshConfigChangePasswordModel.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigChangePasswordModel;

public class SshConfigApiAdapter extends ApiAdapterAbstract<SshRemoteConfigDBModel, SshConfigChangePasswordModel> {

    public SshConfigApiAdapter(final SshConfigDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<SshRemoteConfigDBModel, SshConfigChangePasswordModel>() {
            @Override
            public SshConfigChangePasswordModel toApiModel(SshRemoteConfigDBModel model) {
                // Copies the terminal and connection settings in constructor order and ends with
                // the row's own server id. None of the other converters in these adapters pass a
                // server id. If a field is added, both the argument order and the model's
                // constructor must change together.
                return new SshConfigChangePasswordModel(model.getColorScheme(), model.getPort(), model.getFontSize(),
                        model.isStrictCheckHostKey(), model.isUseSshKey(), model.getTimeout(), model.isIsPortForwarding(),
                        model.getKeepAlivePackages(), model.getCharset(), model.isIsCursorBlink(), model.getIdOnServer());
            }
        });
    }
}
