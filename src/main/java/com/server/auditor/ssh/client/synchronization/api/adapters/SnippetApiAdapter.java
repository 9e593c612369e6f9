/*
 * Sets up the ApiAdapterAbstract base for snippets, using the shared SnippetConverter instead of
 * an inline converter.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetChangePasswordModel;

public class SnippetApiAdapter extends ApiAdapterAbstract<SnippetDBModel, SnippetChangePasswordModel> {

    public SnippetApiAdapter(final SnippetDBAdapter dbAdapter) {
        setDBAdapter(dbAdapter);
        // The converter must produce SnippetChangePasswordModel, the type fixed by this class's
        // second type parameter.
        setToApiConverter(new ChangePasswordConverters.SnippetConverter());
    }
}
