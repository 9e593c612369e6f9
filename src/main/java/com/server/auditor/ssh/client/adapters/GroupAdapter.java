/*
 * Array adapter that shows group titles in single-text rows, reuses rows through a ListItemViews
 * holder kept in the view tag, and finds a group's position with equals.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.holders.ListItemViews;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends ArrayAdapter {

    private List<GroupDBModel> groups = new ArrayList<GroupDBModel>();
    private final Context context;


    public GroupAdapter(Context context, List<GroupDBModel> groups) {
        super(context, R.layout.sa_group_item, groups);
        this.context = context;
        // The same list object goes to the superclass and to this field, so changes made through
        // either one are visible to both.
        this.groups = groups;
    }

    @Override
    public Object getItem(int position) {
        return getGroupAt(position);
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    public GroupDBModel getGroupAt(int pos) {
        return groups.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Ids are title hashes, so two groups with equal titles get the same id; a position past
        // the end returns the position itself.
        return position < groups.size() ? groups.get(position).getTitle().hashCode() : position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getPosition(Object item) {
        GroupDBModel group = (GroupDBModel) item;
        return indexOfGroup(group);
    }

    /**
     * Linear scan with GroupDBModel.equals; it returns -1 when the group is absent, and
     * getPosition passes that value on.
     */
    public int indexOfGroup(GroupDBModel group) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).equals(group))
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only newly inflated rows get a holder; recycled rows already carry one in their tag.
        if (convertView == null)
            convertView = createGroupView();
        ListItemViews holder = (ListItemViews) convertView.getTag();
        bindGroupHolder(holder, groups.get(position));
        convertView.setTag(holder);
        return convertView;
    }

    private void bindGroupHolder(ListItemViews holder, GroupDBModel item) {
        holder.name.setText(item.getTitle());
    }

    private View createGroupView() {
        View view = View.inflate(context, R.layout.sa_group_item, null);
        ListItemViews holder = new ListItemViews();
        holder.name = (TextView) view.findViewById(R.id.header_text);
        view.setTag(holder);

        return view;
    }

}
