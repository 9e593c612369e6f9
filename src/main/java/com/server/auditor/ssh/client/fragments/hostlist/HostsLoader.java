/*
 * Loads host data off the main thread and hands the results back on the thread that started the
 * load. Each run queries the hosts and history adapters, builds suggestions with
 * SuggestionsBuilder, builds sections with HostSections from the builder's top hosts, and copies
 * both lists while holding the loader's lock. The copies are posted through a Handler created in
 * startLoading, so startLoading has to be called on a thread with a Looper. awaitCompletion joins
 * only the most recently started thread.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.os.Handler;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.UsedHost;

import java.util.ArrayList;
import java.util.List;

class HostsLoader {

    private final List<ConnectionListItem> suggestionItems = new ArrayList<>();
    private final List<ConnectionListItem> sectionItems = new ArrayList<>();
    /**
     * Holds only the latest thread; each startLoading replaces it, so earlier threads are no
     * longer joined.
     */
    private Thread loaderThread;

    private void loadData() {
        final List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        final List<UsedHost> usedHosts = AdapterRegistry.getInstance().getHistoryDatesDBAdapter()
                    .getItemsForBaseAdapter(
                            AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null),
                            true);

        // Suggestions come first because HostSections needs the top hosts this builder computes.
        SuggestionsBuilder builder = new SuggestionsBuilder(hosts, usedHosts);
        // The result lists are cleared and refilled each time, so a callback receives copies
        // taken while the loader is locked.
        suggestionItems.clear();
        suggestionItems.addAll(builder.getSuggestions());

        final List<Host> topHosts = builder.getTopHosts();
        HostSections hostSections = new HostSections(hosts, usedHosts, topHosts);
        sectionItems.clear();
        sectionItems.addAll(hostSections.getItems());
    }

    private List<ConnectionListItem> getSectionItems() {
        return sectionItems;
    }

    private List<ConnectionListItem> getSuggestionItems() {
        return suggestionItems;
    }

    public void startLoading(final LoadCallback callback) {
        // Created on the caller's thread, so onLoaded runs there.
        Handler handler = new Handler();
        loaderThread = createLoaderThread(callback, handler);
        loaderThread.start();
    }

    // Loads on a worker thread and delivers the result through the handler
    private Thread createLoaderThread(final LoadCallback callback, final Handler handler) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ConnectionListItem> suggestions;
                final List<ConnectionListItem> sections;
                // The lock keeps overlapping loads from clearing and refilling the shared lists at
                // the same time.
                synchronized (HostsLoader.this) {
                    loadData();
                    // The callback gets its own lists, which it may change, as the fragment does
                    // when it appends the discovery item.
                    suggestions = new ArrayList<>(getSuggestionItems());
                    sections = new ArrayList<>(getSectionItems());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(suggestions, sections);
                    }
                });
            }
        });
    }

    public void awaitCompletion() {
        try {
            if (loaderThread != null) {
                loaderThread.join();
            }
        } catch (InterruptedException e) {
            // An interrupt is printed and the method returns without waiting further.
            e.printStackTrace();
        }
    }

    public interface LoadCallback {
        void onLoaded(List<ConnectionListItem> suggestions, List<ConnectionListItem> sections);
    }

}
