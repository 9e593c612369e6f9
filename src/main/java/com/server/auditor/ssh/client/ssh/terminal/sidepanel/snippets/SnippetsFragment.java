/*
 * Shows SnippetItem rows in a RecyclerView fed by the loader with id 0, which starts when the view
 * is created and restarts on refresh(). Subclasses change what is listed by overriding
 * createLoader, which onCreateLoader calls. Each result replaces the items list that the inner
 * adapter reads. A tap forwards the bound item to the listener given to setOnSnippetClickListener.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SnippetClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Side panel tab listing the saved snippets; a tap hands the snippet to the click listener.
 */
public class SnippetsFragment extends Fragment implements PanelView, LoaderManager.LoaderCallbacks<List<SnippetItem>> {

    private SnippetClickListener listener;
    private RecyclerView listView;
    /**
     * The fragment owns this list, the adapter reads it, and every load replaces its whole
     * contents.
     */
    private final List<SnippetItem> items = new ArrayList<>();

    public void setOnSnippetClickListener(SnippetClickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built in code: a vertical linear layout with dividers between rows.
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.addItemDecoration(new DividerItemDecoration(getContext()));
        listView.setAdapter(new SnippetAdapter());
        // After the view is recreated, initLoader reuses an existing loader with id 0 and delivers
        // its last result instead of loading again.
        getLoaderManager().initLoader(0, null, this);
        return listView;
    }

    /**
     * Hook for subclasses; HistoryFragment returns its own loader here.
     */
    protected SnippetsAsyncLoader createLoader() {
        return new SnippetsAsyncLoader(getContext());
    }

    /**
     * Loads the list again, e.g. after the history grew.
     */
    public void refresh() {
        // A detached fragment is skipped and nothing loads; when attached, restartLoader drops the
        // old loader and builds a new one through createLoader.
        if (isAdded()) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<SnippetItem>> onCreateLoader(int id, Bundle args) {
        return createLoader();
    }

    @Override
    public void onLoadFinished(Loader<List<SnippetItem>> loader, List<SnippetItem> data) {
        // Clearing before addAll replaces the rows rather than appending, so a reload never
        // duplicates them; data must not be null.
        items.clear();
        items.addAll(data);
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<SnippetItem>> loader) {
        // Drops the references to the loader's data once that loader is reset.
        items.clear();
    }

    @Override
    public boolean dispatchAction(int direction) {
        // Reports whether the list can still scroll that way (negative is up, positive is down),
        // and false before the view exists.
        return listView != null && listView.canScrollVertically(direction);
    }

    @Override
    public void refreshPanel() {
        refresh();
    }

    @Override
    public int getTitleRes() {
        return R.string.snippets_title;
    }

    @Override
    public int getIconRes() {
        // 0 is not a valid resource id, so this tab supplies no icon.
        return 0;
    }

    private class SnippetAdapter extends RecyclerView.Adapter<SnippetViewHolder> {
        @Override
        public SnippetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the platform two-line row, with the title in text1 and the command expression
            // in text2.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            SnippetViewHolder holder = new SnippetViewHolder(view);
            holder.nameView = (android.widget.TextView) view.findViewById(android.R.id.text1);
            holder.commandView = (android.widget.TextView) view.findViewById(android.R.id.text2);
            return holder;
        }

        @Override
        public void onBindViewHolder(SnippetViewHolder holder, int position) {
            final SnippetItem item = items.get(position);
            holder.nameView.setText(item.getDisplayTitle());
            holder.commandView.setText(item.getExpression());
            // Each bind sets a new listener that captures the current item, so a recycled row
            // always sends the snippet it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSnippetSelected(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
