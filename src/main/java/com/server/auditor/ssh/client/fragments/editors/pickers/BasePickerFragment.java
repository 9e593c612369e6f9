/*
 * Base for list pickers that each show a list of values and report the chosen one to an
 * ItemCallback. onCreateView inflates the shared manager_dialog layout, takes the adapter from the
 * subclass's createAdapter, and by default reports the clicked item and pops the back stack. show
 * puts the picker on the back stack, and dismiss pops it again. Subclasses fill the shared items
 * list through setItems and may add header views to the panel returned by getListContainer.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.fragments.FragmentVisibilityEvent;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.util.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePickerFragment<T> extends BaseFragment implements TitleIconProvider {
    /**
     * Backing data for subclass adapters. setItems replaces its contents in place, so an adapter
     * built over this list sees the new contents.
     */
    protected final List<T> items = new ArrayList<>();
    /**
     * Must be set through setCallback before the user clicks an item, because the click handlers
     * call it without a null check.
     */
    protected ItemCallback<T> callback;
    private ListView listView;
    private BaseAdapter adapter;
    private ViewGroup listContainer;

    /**
     * Package-private, so only subclasses in this package can extend the picker.
     */
    BasePickerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = View.inflate(getActivity(), R.layout.manager_dialog, null);

        listContainer = (ViewGroup) v.findViewById(R.id.additional_panel_frame);
        listView = initListView(v);
        adapter = createAdapter();

        listView.setAdapter(adapter);
        // Default behaviour: report the item and close. Subclasses may replace this listener after
        // calling super.onCreateView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = (T) adapter.getItem(position);
                callback.onItemPicked(item);
                dismiss(getFragmentManager());
            }
        });

        // Posts false here and true in onDestroyView, so subscribers see one hidden/visible pair
        // for each view lifecycle.
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(false));

        return wrapContentView(v);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().post(new FragmentVisibilityEvent(true));
    }

    /**
     * May be called before the view exists. The adapter is still null then, so only the list is
     * updated and the adapter later picks it up when it is created.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @NonNull
    private ListView initListView(View view) {
        ListView listView = (ListView) view.findViewById(R.id.listViewWithItems);
        View emptyView = view.findViewById(R.id.emptyView);
        listView.setEmptyView(emptyView);
        listView.setDividerHeight(0);
        return listView;
    }

    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, this)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Pops the top back-stack entry, which is the one that show added.
     */
    public void dismiss(FragmentManager fragmentManager) {
        fragmentManager.popBackStack();
    }

    protected ListView getListView() {
        return listView;
    }

    /**
     * Makes the extra panel visible as a side effect, so it is only shown to subclasses that ask
     * for it.
     */
    protected ViewGroup getListContainer() {
        listContainer.setVisibility(View.VISIBLE);
        return listContainer;
    }

    /**
     * Called once per onCreateView. The returned adapter is kept and used for item lookup in the
     * default click handler.
     */
    protected abstract BaseAdapter createAdapter();

    public void setCallback(ItemCallback<T> callback) {
        this.callback = callback;
    }

    public interface ItemCallback<T> {
        void onItemPicked(T item);
    }
}
