/*
 * Sets up the ApiAdapterAbstract base for identities, with a converter that copies an identity row
 * into an IdentityWithForeign.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityWithForeign;

public class IdentityApiAdapter extends ApiAdapterAbstract<IdentityDBModel, IdentityWithForeign> {

    public IdentityApiAdapter(final IdentityDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<IdentityDBModel, IdentityWithForeign>() {
            @Override
            public IdentityWithForeign toApiModel(IdentityDBModel model) {
                // Argument order matters: username, title, password, then the SSH key reference.
                // No other identity fields are sent.
                return new IdentityWithForeign(model.getUsername(), model.getTitle(), model.getPassword(),
                        model.getSshKeyId());
            }
        });
    }
}
