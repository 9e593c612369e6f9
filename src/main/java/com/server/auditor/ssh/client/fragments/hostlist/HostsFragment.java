/*
 * Shows the quick-connect host list: a sticky-header list backed by a QuickConnectAdapter that
 * receives suggestion items and section items from a HostsLoader. Loading starts in onStart, on
 * pull-to-refresh, and on a tap on the discovery item, and each callback checks isVisible before
 * it touches views. onStop stops discovery and waits for the loader thread. When sync is enabled
 * on Jelly Bean or later, a discovery item is appended to the sections and an NsdLoader is
 * created; a discovery run relabels that item, adds each found service under the local hosts
 * section and restores the label when it stops. Taps and long presses go to an ItemActionListener,
 * and search mode and filter text are passed to the adapter, with search mode held until the
 * adapter exists.
 */
package com.server.auditor.ssh.client.fragments.hostlist;

import android.graphics.Color;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.interfaces.SearchQueryListener;
import com.server.auditor.ssh.client.fragments.containers.MultiSwipeRefreshLayout;
import com.server.auditor.ssh.client.fragments.discovery.NsdLoader;
import com.server.auditor.ssh.client.fragments.discovery.SimpleDiscoveryListener;
import com.server.auditor.ssh.client.fragments.quickconnect.adapter.QuickConnectAdapter;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionItemFactory;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;

import java.util.Collection;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HostsFragment extends Fragment implements SearchQueryListener {

    /**
     * Receives user actions on list items; the fragment keeps discovery-item taps and long presses
     * on "other" items from reaching it.
     */
    public interface ItemActionListener {
        void onItemClick2(@NonNull ConnectionListItem item);

        void onItemLongClick2(@NonNull ConnectionListItem item);
    }

    private final HostsLoader loader = new HostsLoader();
    private ItemActionListener itemListener;
    private QuickConnectAdapter adapter;
    private TextView emptyView;
    /**
     * Search mode requested before the adapter existed; null means none was requested.
     */
    private Boolean pendingFlag;
    private MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Created only when the discovery item is added, and replaced by a new instance on each load
     * that adds it.
     */
    @Nullable
    private NsdLoader discoveryHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_grid_layout, container, false);
        // The adapter has to exist before initListView binds it and before any load callback uses
        // it.
        createAdapter();
        initSwipeRefresh(view);
        initListView(view, adapter);
        return view;

    }

    private void createAdapter() {
        adapter = new QuickConnectAdapter(getActivity());
        // Applies a search mode that setSearchMode stored while no view existed yet.
        if (pendingFlag != null) {
            adapter.setFilterEnabled(pendingFlag);
        }
    }

    private void initSwipeRefresh(View view) {
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout_list_view);
        // Only the list view's scroll state decides whether a pull may start a refresh.
        swipeRefresh.setSwipeableChildren(R.id.listView);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
                R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the hosts and then starts a discovery run on the new items.
                loader.startLoading(new HostsLoader.LoadCallback() {
                    @Override
                    public void onLoaded(List<ConnectionListItem> suggestions, List<ConnectionListItem> sections) {
                        if (isVisible()) {
                            // The discovery item has to be in the sections before setItems,
                            // because startDiscovery looks for it among the adapter's visible
                            // items.
                            addDiscoveryItem(sections);
                            adapter.setItems(suggestions, sections);
                            adapter.refreshItems();
                            startDiscovery();
                        }
                    }
                });
            }
        });
        swipeRefresh.setEnabled(SessionStorage.getInstance().isSyncEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
        /*Disable local network discovering*/
        swipeRefresh.setEnabled(false);
    }

    private void initListView(View view, QuickConnectAdapter adapter) {
        StickyListHeadersListView listView = (StickyListHeadersListView) view.findViewById(R.id.listView);
        listView.setDrawingListUnderStickyHeader(false);
        listView.setAreHeadersSticky(true);
        listView.setDividerHeight(0);
        listView.getWrappedList().setCacheColorHint(Color.TRANSPARENT);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, taps do nothing, and that includes the discovery search.
                if (itemListener != null) {
                    ConnectionListItem item = (ConnectionListItem) adapter.getItem(position);
                    if (shouldHandleClick(item)) {
                        itemListener.onItemClick2(item);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean handled = false;
                if (itemListener != null) {
                    ConnectionListItem item = (ConnectionListItem) adapter.getItem(position);
                    // Items in the "other" section, such as the local terminal and the discovery
                    // item, get no long-press action.
                    if (item.getSectionId() != R.string.other) {
                        itemListener.onItemLongClick2(item);
                    }
                    // The long press counts as consumed whenever a listener is set, even when it
                    // was not passed on.
                    handled = true;
                }
                return handled;
            }
        });
        emptyView = (TextView) view.findViewById(R.id.listEmptyView);
    }

    // The discovery item starts a search instead of being passed to the listener
    private boolean shouldHandleClick(ConnectionListItem item) {
        // Returns true only for ordinary items. The discovery item, recognised by its command
        // text, always returns false after either starting a load with discovery or showing a
        // toast while a run is in progress.
        if ("Start Bonjour (DNS-SD) search".equals(item.getCommand())) {
            if (!swipeRefresh.isRefreshing()) {
                // The spinner state set here is what later taps and onStart read as a discovery
                // run in progress.
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
                loader.startLoading(new HostsLoader.LoadCallback() {
                    @Override
                    public void onLoaded(List<ConnectionListItem> suggestions, List<ConnectionListItem> sections) {
                        if (isVisible()) {
                            addDiscoveryItem(sections);
                            adapter.setItems(suggestions, sections);
                            adapter.refreshItems();
                            startDiscovery();
                        }
                    }
                });
            } else {
                Toast.makeText(getActivity(), R.string.discovering_in_process_toast, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            return true;
        }
        return false;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The empty view reads as loading until results arrive; setFilter switches it to the
        // search text.
        emptyView.setText(R.string.progressdialog_loading);
        loader.startLoading(new HostsLoader.LoadCallback() {
            @Override
            public void onLoaded(List<ConnectionListItem> suggestions, List<ConnectionListItem> sections) {
                if (isVisible()) {
                    addDiscoveryItem(sections);
                    adapter.setItems(suggestions, sections);
                    adapter.notifyDataSetChanged();
                    // A search cut short by onStop is still marked as refreshing; it starts again.
                    if (swipeRefresh.isRefreshing()) {
                        startDiscovery();
                    }
                }
            }
        });
    }

    private void addDiscoveryItem(Collection<ConnectionListItem> sections) {
        // The same condition as the pull-to-refresh check in initSwipeRefresh; when it is false no
        // discovery item or NsdLoader is made, so startDiscovery does nothing.
        if (SessionStorage.getInstance().isSyncEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // This command text is the marker that shouldHandleClick and startDiscovery match to
            // find the item.
            sections.add(ConnectionItemFactory.createIconSuggestionItem(
                    getString(R.string.discover_local_hosts),
                    R.drawable.ic_wifi_tethering_black,
                    R.string.other,
                    "Start Bonjour (DNS-SD) search"));
            // The Handler binds to the calling thread, here the main thread, since load callbacks
            // arrive through the loader's handler.
            discoveryHelper = new NsdLoader(getActivity(), new Handler());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Discovery is stopped first; the join that follows blocks the main thread until a running
        // load finishes, and its callback is still posted afterwards and meets the isVisible
        // check.
        if (discoveryHelper != null) {
            discoveryHelper.stopFindingHosts();
        }
        loader.awaitCompletion();
    }

    public void setItemListener(ItemActionListener listener) {
        this.itemListener = listener;
    }

    @Override
    public void setFilter(String query) {
        // Ignored while the fragment is not visible. A non-empty query turns filtering on, while
        // an empty one only passes the empty text and keeps the current filter mode.
        if (isVisible()) {
            if(!TextUtils.isEmpty(query)){
                emptyView.setText(R.string.empty_text_search);
                adapter.setFilterEnabled(true);
            }
            if (adapter != null) {
                adapter.setFilter(query);
            }
        }
    }

    public void setSearchMode(boolean enabled) {
        if (adapter != null) {
            // Turning search mode on or off also clears the filter text.
            adapter.setFilterEnabled(enabled);
            adapter.setFilter("");
        } else {
            // Held for createAdapter to apply once the view is built.
            pendingFlag = enabled;
        }
    }

    private void startDiscovery() {
        if (discoveryHelper != null) {
            // Relabels the first item whose command is the discovery marker as in progress,
            // indexing the adapter by position up to the visible item count.
            for (int i = 0; i < adapter.getVisibleItems().size(); i++) {
                ConnectionListItem item = (ConnectionListItem) adapter.getItem(i);
                if ("Start Bonjour (DNS-SD) search".equals(item.getCommand())) {
                    item.setLabel(getString(R.string.discovering_local_hosts));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
            discoveryHelper.findLanHosts(new SimpleDiscoveryListener() {
                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    addDiscoveredHost(serviceInfo);
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    super.onDiscoveryStopped(serviceType);
                    swipeRefresh.setRefreshing(false);
                    // getString needs an attached fragment, so the label is restored only while
                    // the activity is present; the spinner is cleared in either case.
                    if (getActivity()!= null) {
                        for (int i = 0; i < adapter.getVisibleItems().size(); i++) {
                            ConnectionListItem item = (ConnectionListItem) adapter.getItem(i);
                            if ("Start Bonjour (DNS-SD) search".equals(item.getCommand())) {
                                item.setLabel(getString(R.string.discover_local_hosts));
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }

                private void addDiscoveredHost(NsdServiceInfo serviceInfo) {
                    // Each found service becomes a new item in the local hosts section and the
                    // adapter is refreshed at once.
                    adapter.addItem(ConnectionItemFactory.createNsdItem(serviceInfo, R.string.local_hosts));
                    adapter.refreshItems();
                }
            });
        }
    }
}
