/*
 * List adapter for tags with a search filter. It keeps a master copy of every tag and a visible
 * list, which filterTags rebuilds by prefix match. addTag and removeTag change both lists
 * together. Rows show the title and a selection checkbox, which can be hidden at construction.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.TagDBModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TagAdapter extends BaseAdapter {

    private final Context context;
    private final List<TagDBModel> allTags = new ArrayList<TagDBModel>();
    private final List<TagDBModel> tags;
    private final boolean showCheckboxes;

    public TagAdapter(Context context, List<TagDBModel> tags, boolean showCheckboxes) {
        this.context = context;
        // The caller's list becomes the visible list, which filterTags clears and refills, so the
        // caller sees the filtered contents in it; allTags is a separate snapshot taken here.
        this.tags = tags;
        this.allTags.addAll(tags);
        this.showCheckboxes = showCheckboxes;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are title hashes; a position beyond the list returns the position itself.
        return position < tags.size() ? tags.get(position).getTitle().hashCode() : position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createTagView();
        TagHolder holder = (TagHolder) convertView.getTag();
        bindTagHolder(holder, tags.get(position));
        convertView.setTag(holder);
        return convertView;
    }

    private void bindTagHolder(TagHolder holder, TagDBModel item) {
        holder.title.setText(item.getTitle());
        holder.checkBox.setChecked(item.isSelected());
    }

    private View createTagView() {
        View view = View.inflate(context, R.layout.sa_tag_item, null);
        TagHolder holder = new TagHolder();
        holder.title = (TextView) view.findViewById(R.id.header_text);
        holder.checkBox = (CheckBox) view.findViewById(R.id.item_checkbox);
        // The checkbox is hidden once, when the row is inflated; bindTagHolder still sets its
        // checked state.
        if (!showCheckboxes) {
            holder.checkBox.setVisibility(View.GONE);
        }
        view.setTag(holder);

        return view;
    }

    public int indexOfTag(TagDBModel tag) {
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).equals(tag))
                return i;
        }

        return -1;
    }

    public void filterTags(String query) {
        // Query and titles are both lowercased with the default locale and matched only at the
        // start, e.g. "Pro" matches "production" but not "my-prod".
        query = query.toLowerCase(Locale.getDefault());

        tags.clear();

        // An empty query restores every tag in master order.
        if (query.length() == 0) {
            tags.addAll(allTags);
        } else {
            for (TagDBModel tag : allTags) {
                String tagName = tag.getTitle().toLowerCase(Locale.getDefault());
                if (tagName.startsWith(query)) {
                    tags.add(tag);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts at the head of both lists whatever the current filter, and without
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void addTag(TagDBModel tag) {
        allTags.add(0, tag);
        tags.add(0, tag);
    }

    /**
     * remove drops the first equal tag from each list and does not refresh the view.
     */
    public void removeTag(TagDBModel tag) {
        allTags.remove(tag);
        tags.remove(tag);
    }

    public List<TagDBModel> getAllTags() {
        return allTags;
    }

    class TagHolder {
        public TextView title;
        public CheckBox checkBox;
    }
}
