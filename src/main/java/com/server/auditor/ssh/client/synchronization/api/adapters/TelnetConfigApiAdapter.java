/*
 * Sets up the ApiAdapterAbstract base for telnet configs, with a converter that replaces missing
 * values with defaults.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigWithForeign;

public class TelnetConfigApiAdapter extends ApiAdapterAbstract<TelnetRemoteConfigDBModel, TelnetConfigWithForeign> {

    public TelnetConfigApiAdapter(final TelnetConfigDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        setToApiConverter(new ConverterToApi<TelnetRemoteConfigDBModel, TelnetConfigWithForeign>() {
            @Override
            public TelnetConfigWithForeign toApiModel(TelnetRemoteConfigDBModel model) {
                // Port and font size may be null in the row and are then sent as 0. A null
                // cursor-blink value counts as false through Boolean.TRUE.equals, so a partly
                // filled row still converts without unboxing errors.
                return new TelnetConfigWithForeign(model.getColorScheme(),
                        model.getPort() != null ? model.getPort() : 0,
                        model.getFontSize() != null ? model.getFontSize() : 0,
                        model.getCharset(), Boolean.TRUE.equals(model.isIsCursorBlink()));
            }
        });
    }
}
