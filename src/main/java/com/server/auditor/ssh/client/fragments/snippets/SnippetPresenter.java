/*
 * Adapts the connection-action callback interface to snippets: the connection-specific callbacks
 * do nothing, deletion goes through the snippet API adapter, and selecting an entry turns it into
 * a SnippetItem for the listener. Both adapters come from the shared AdapterRegistry. Subclasses
 * supply the remaining behaviour, and the listener hears about ready items and changed data.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.Context;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.interfaces.ConnectionActionListener;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter;

public abstract class SnippetPresenter implements ConnectionActionListener {

    private final SnippetPresenterListener listener;

    private final SnippetDBAdapter dbAdapter;
    private final SnippetApiAdapter apiAdapter;

    public interface SnippetPresenterListener {
        void onItemReady(SnippetItem snippetItem);

        void onDataChanged();
    }

    public SnippetPresenter(SnippetPresenterListener listener, Context context) {
        this.listener = listener;
        dbAdapter = AdapterRegistry.getInstance().getSnippetDBAdapter();
        // The API adapter wraps the same database adapter this class reads from, so deletions go
        // through the shared snippet data.
        apiAdapter = new SnippetApiAdapter(dbAdapter);
    }

    @Override
    public void onConnect(Connection connection) {
    }

    @Override
    public void editConnection(Connection connection) {
    }

    @Override
    public void onReplicate(Connection connection) {
    }

    @Override
    public void onDelete(long[] ids) {
        // Each id is a local database id; its model is loaded and deleted through the API adapter.
        for (long id : ids) {
            SnippetDBModel snippetDBModel = dbAdapter.getItemByLocalId(id);
            apiAdapter.deleteItem(snippetDBModel);
        }

        // The listener is told the data changed before the full sync starts.
        listener.onDataChanged();
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    @Override
    public void onConnectionSelected(Connection connection, long position) {
        // The position argument is used as the snippet's local database id; if no row matches,
        // nothing is submitted.
        SnippetDBModel snippetDBModel = dbAdapter.getItemByLocalId(position);
        if (snippetDBModel != null) {
            SnippetItem snippetItem = new SnippetItem(snippetDBModel);
            // Enabled marks the item for running, which in ActiveConnectionsFragment means a
            // newline is appended when it is written.
            snippetItem.setEnabled(true);
            submitItem(snippetItem);
        }
    }

    public void submitItem (SnippetItem snippetItem) {
        snippetItem.setExpression(snippetItem.getExpression());
        listener.onItemReady(snippetItem);
    }

}
