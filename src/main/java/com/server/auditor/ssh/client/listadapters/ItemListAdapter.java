/*
 * Generic BaseAdapter that keeps its own copy of the items and draws each one as a row with a
 * name, footer, badge and icon. getView reuses a recycled row only when it carries a holder tag;
 * otherwise createView inflates a new row and tags it. getHolder then returns that tag for
 * subclasses to fill, and getItemId asks getStableId for the item's id.
 */
package com.server.auditor.ssh.client.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.ListItemBase;
import com.server.auditor.ssh.client.models.holders.PortForwardingRuleItem;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter<T> extends BaseAdapter {
    private List<T> items;
    protected Context context;

    protected final LayoutInflater inflater;

    public ItemListAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Copies the given list into the owned one, so later changes to sourceItems don't show here;
     * it does not call notifyDataSetChanged itself.
     */
    public void setItems(List<T> sourceItems) {
        items.clear();
        items.addAll(sourceItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getStableId(items.get(position));
    }

    /**
     * Subclasses override this; by default every item gets id 0.
     */
    protected long getStableId(T item) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A row without a tag has no holder to fill, so a new one is inflated instead.
        if (convertView == null || convertView.getTag() == null)
            view = createView(inflater, parent);
        else
            view = convertView;

        ListItemBase itemHolder = getHolder(position, view);
        // Puts the holder back on the row so the next reuse of this view finds it.
        view.setTag(itemHolder);
        return view;
    }

    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.spinner_item_layout, parent, false);

        // The holder is a PortForwardingRuleItem used as a ListItemBase; subclasses reach it only
        // through getHolder.
        PortForwardingRuleItem itemHolder = new PortForwardingRuleItem();

        itemHolder.name = (TextView) view.findViewById(R.id.header_text);
        itemHolder.description = (TextView) view.findViewById(R.id.footer_text);
        itemHolder.badge = (Button) view.findViewById(R.id.additional_clickable_info);
        itemHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
        view.setTag(itemHolder);
        return view;
    }

    protected ListItemBase getHolder(int position, View view) {
        ListItemBase itemHolder = (ListItemBase) view.getTag();
        return itemHolder;
    }
}
