/*
 * Sets up the ApiAdapterAbstract base for hosts, with a converter that hands the whole conversion
 * to the hosts database adapter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;

public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel, HostWithForeign> {

    public HostsApiAdapter(final HostsDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<HostDBModel, HostWithForeign>() {
            @Override
            public HostWithForeign toApiModel(HostDBModel model) {
                // The converter captures the same dbAdapter that is registered above, which is why
                // the parameter is declared final.
                return dbAdapter.getModelForApi(model);
            }
        });
    }
}
