/*
 * Section grid adapter that mixes identities and key groups in one list, with a full copy and a
 * visible list. notifyDataSetChanged re-sorts the visible list by the sort type stored under
 * "identity_sort_type" before refreshing, and places identities ahead of key groups. The header
 * for each position comes from the item's type, so identities and keys form separate sections.
 * Rows show an identity's title or username, or a key group's label, with a formatted footer and a
 * type icon. applyTokens and findMatches rebuild the visible list from the full copy during
 * search.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.adapters.grid.SectionGridAdapter;
import com.server.auditor.ssh.client.adapters.grid.FilterableSectionAdapter.HeaderHolder;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.keymanager.KeyGroupModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.holders.ListItemBase;
import com.server.auditor.ssh.client.sort.SortMenuController;
import com.server.auditor.ssh.client.sort.SortType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class IdentityKeyAdapter extends SectionGridAdapter {

    protected List<Object> items = new ArrayList<>();
    protected List<Object> allItems = new ArrayList<>();

    private String identityFooter;
    private String keyFooter;

    public IdentityKeyAdapter(Context context) {
        super(context);
        identityFooter = context.getResources().getString(R.string.identity_footer);
        keyFooter = context.getResources().getString(R.string.key_footer);
    }

    /**
     * Fills both lists without refreshing; the caller's notifyDataSetChanged also applies the
     * sort.
     */
    public void setItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        allItems.clear();
        allItems.addAll(this.items);

    }

    @Override
    public void notifyDataSetChanged() {
        switch (getSortType()) {
            case ByName:
                // Items of the same type are compared; identities always come before key groups.
                Collections.sort(items, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        if (o1 instanceof Identity && o2 instanceof Identity) {
                            return ((Identity) o1).getTitle().compareToIgnoreCase(((Identity) o2).getTitle());
                        } else if (o1 instanceof KeyGroupModel && o2 instanceof KeyGroupModel) {
                            return ((KeyGroupModel) o1).getLabel().compareToIgnoreCase(((KeyGroupModel) o2).getLabel());
                        } else if (o1 instanceof Identity && o2 instanceof KeyGroupModel) {
                            return -1;
                        } else if (o1 instanceof KeyGroupModel && o2 instanceof Identity) {
                            return 1;
                        }
                        // Any other type compares as 0 against everything.
                        return 0;
                    }
                });
                break;
            case ByDate:
                Collections.sort(items, new Comparator<Object>() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        if (o1 instanceof Identity && o2 instanceof Identity) {
                            // o2 is compared first, so higher ids come first, e.g. ids 3, 7, 5
                            // sort to 7, 5, 3.
                            return Long.valueOf(((Identity) o2).getId()).compareTo(Long.valueOf((((Identity) o1).getId())));
                        } else if (o1 instanceof KeyGroupModel && o2 instanceof KeyGroupModel) {
                            // Key groups with the larger sort index come first, in the same way.
                            return Integer.valueOf(((KeyGroupModel) o2).getSortIndex()).compareTo(Integer.valueOf(((KeyGroupModel) o1).getSortIndex()));
                        } else if (o1 instanceof Identity && o2 instanceof KeyGroupModel) {
                            return -1;
                        } else if (o1 instanceof KeyGroupModel && o2 instanceof Identity) {
                            return 1;
                        }
                        return 0;
                    }
                });
                break;
            default:
                break;
        }
        super.notifyDataSetChanged();
    }

    private SortType getSortType() {
        // The stored name is read on every sort; SortType.valueOf throws IllegalArgumentException
        // if the string is not a constant name.
        return SortType.valueOf(AdapterRegistry.getInstance().getSharedPreferences().getString("identity_sort_type", SortMenuController.defaultSortType.name()));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        if (convertView == null || convertView.getTag() == null) {
            result = createView(inflater, parent);
        } else {
            result = convertView;
        }

        ListItemBase holder = bindItemView(position, result);
        result.setTag(holder);
        return result;
    }

    protected ListItemBase bindItemView(int position, View convertView) {
        Object object = items.get(position);
        ListItemBase holder = (ListItemBase) convertView.getTag();
        // Identities use their id as the item id and key groups use their sort index, so the two
        // sets of ids can overlap.
        if (object instanceof Identity) {
            holder.itemId = ((Identity) object).getId();
            String label = ((Identity) object).getTitle();
            String username = ((Identity) object).getUsername();
            // An empty or null title falls back to the username.
            if (TextUtils.isEmpty(label)) {
                holder.name.setText(username);
            } else {
                holder.name.setText(label);
            }
            // The identity footer is formatted with the username and the lowercased type name.
            holder.description.setText(String.format(identityFooter, username, ((Identity) object).getType().toString().toLowerCase(Locale.getDefault())));
            holder.icon.setImageResource(R.drawable.ic_identity_circle);
        } else if (object instanceof KeyGroupModel) {
            holder.itemId = ((KeyGroupModel) object).getSortIndex();
            String label = ((KeyGroupModel) object).getLabel();
            holder.name.setText(label);
            holder.description.setText(String.format(keyFooter, ((KeyGroupModel) object).getPassphrase()));
            holder.icon.setImageResource(R.drawable.ic_key_circle);
        }
        return holder;
    }


    @Override
    public long getHeaderId(int position) {
        // All identity positions share one header id and all key group positions share another, so
        // the sorted list has at most two sections.
        return getHeaderTitle(position).hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.header, parent, false);

            holder = new HeaderHolder();
            holder.text = (TextView) convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        holder.text.setText(getHeaderTitle(position));

        return convertView;
    }

    private CharSequence getHeaderTitle(int position) {
        // Anything that is not a KeyGroupModel goes under the identity header.
        boolean isKeySection = getItem(position) instanceof KeyGroupModel;
        return isKeySection ? context.getString(R.string.shh_keys_header_title) : context.getString(R.string.identity_header_title);
    }

    @Override
    protected Collection findMatches(String query) {
        // An empty query restores all items in allItems order.
        if (TextUtils.isEmpty(query)) {
            this.items.addAll(allItems);
        } else {
            for (Object object : allItems) {
                if (object instanceof Identity) {
                    String identityLabel = ((Identity) object).getTitle();
                    // Null labels never match, and the contains check keeps an item from being
                    // added twice.
                    if (identityLabel != null && identityLabel.toLowerCase(Locale.getDefault()).contains(query) && !this.items.contains(object)) {
                        this.items.add(object);
                    }
                } else if (object instanceof KeyGroupModel) {
                    String keyLabel = ((KeyGroupModel) object).getLabel();
                    if (keyLabel != null && keyLabel.toLowerCase(Locale.getDefault()).contains(query) && !this.items.contains(object)) {
                        this.items.add(object);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected void applyTokens(@NonNull String[] filters) {
        // Only the visible list is emptied, so findMatches can rebuild it from the untouched
        // allItems.
        items.clear();
    }
}
