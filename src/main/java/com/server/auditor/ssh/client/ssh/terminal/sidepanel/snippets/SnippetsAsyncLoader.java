/*
 * Loads every stored snippet off the main thread and caches the list, so restarting the loader
 * redelivers it at once and reloads only when the content changed or nothing is cached.
 * SnippetListLoader reuses this caching with another source.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;

import java.util.List;

class SnippetsAsyncLoader extends AsyncTaskLoader<List<SnippetItem>> {
    private List<SnippetItem> snippets;
    public SnippetsAsyncLoader(Context context) {
        super(context);
    }

    @Override
    public List<SnippetItem> loadInBackground(){
        return AdapterRegistry.getInstance().getSnippetDBAdapter().getAllSnippetItems();
    }

    @Override
    public void deliverResult(List<SnippetItem> snippets){
        // Results arriving after a reset are dropped; while stopped they are cached but not
        // delivered.
        if (isReset()) {
            return;
        }

        this.snippets = snippets;
        if (isStarted()) {
            super.deliverResult(snippets);
        }
    }

    @Override
    protected void onStartLoading(){
        if(snippets != null){
            deliverResult(snippets);
        }
        if(takeContentChanged() || snippets == null){
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading(){
        cancelLoad();
    }

    @Override
    protected void onReset(){
        // Cancels any running load and clears the cache, so the next start loads afresh.
        onStopLoading();
        if(snippets != null) {
            snippets = null;
        }
    }
}
