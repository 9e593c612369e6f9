/*
 * Saves server snippets, with label and expression, into the local snippet table, by local id when
 * the record has one and by server id otherwise. It also removes the snippets the server lists as
 * deleted, by their server ids; first-time and default merges are the same.
 */
package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;

public class BulkMergeSnippets extends BulkDataMergeService<SnippetFullData> {

    private SnippetDBAdapter mSnippetDBAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();

    @Override
    public void mergeFirstTime(SnippetFullData data) {
        mergeDefaultTime(data);
    }

    @Override
    public void mergeDefaultTime(SnippetFullData data) {
        if(data != null) {
            SnippetDBModel model = new SnippetDBModel(data.getLabel(), data.getExpression(), data.getId(), 0, data.getUpdatedAt());
            // A local id, when present, takes precedence over the server id in choosing the row to
            // edit.
            if(data.getLocalId() == null) {
                mSnippetDBAdapter.editByRemoteId(data.getId(), model);
            } else {
                model.setIdInDatabase(data.getLocalId());
                mSnippetDBAdapter.editByLocalId(data.getLocalId().intValue(), model);
            }
        }
    }

    @Override
    public void deleteItems(DeleteSet deletedItems) {
        // deletedItems.snippets holds server ids and must not be null.
        for (Long i : deletedItems.snippets) {
            mSnippetDBAdapter.removeItemByRemoteId(i);
        }
    }

}
