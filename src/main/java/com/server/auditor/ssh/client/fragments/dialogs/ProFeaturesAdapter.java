/*
 * Feeds an animated expandable list with premium features: each PremiumFeature becomes one group
 * row showing icon, title and subtitle, and one child row showing its longer text. Group rows are
 * built by createGroupView and reused through a ListItemViews tag that holds their widgets. A
 * child row opens ScreenshotDialogFragment on tap when its feature has a screenshot id. The list
 * given to the constructor is kept by reference, so changes to it show on the next rebind.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.ListItemViews;

import java.util.List;

public class ProFeaturesAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;
    private List<PremiumFeature> items;
    private Typeface type;

    public ProFeaturesAdapter(Context context, List<PremiumFeature> _items) {
        this.items = _items;
        this.context = context;
        // The font is loaded once and applied to every group title; a missing asset makes the
        // constructor throw.
        this.type = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // A group's single child is its text, which matches the count of one from
        // getRealChildrenCount.
        return items.get(groupPosition).getChildText();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds returns false: ids shift whenever the
        // list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup
            parent) {
        String title;
        String subtitle;
        int imageId;
        ListItemViews groupItem = null;
        // A recycled view without a tag did not come from createGroupView, so it is replaced,
        // because the code below needs the ListItemViews tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createGroupView(context, parent);
        }
        title = items.get(groupPosition).getTitle();
        subtitle = items.get(groupPosition).getSubtitle();
        imageId = items.get(groupPosition).getImageResId();
        groupItem = (ListItemViews) convertView.getTag();
        groupItem.icon.setImageResource(imageId);
        groupItem.name.setText(title);
        groupItem.name.setTypeface(type);
        groupItem.description.setText(subtitle);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so the list's own child-click handling is skipped;
        // screenshot taps go through the row's click listener instead.
        return false;
    }

    @Override
    public View getRealChildView(
            final int groupPosition,
            int childPosition,
            boolean isLastChild,
            View convertView, ViewGroup parent
    ) {
        // Child views are never given a tag, so this condition holds on every call and a fresh
        // child layout is inflated each time.
        if (convertView == null || convertView.getTag() == null) {
            convertView = View.inflate(context, R.layout.pro_feature_item_child, null);
        }

        final ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewFullScreen);
        final TextView description = (TextView) convertView.findViewById(R.id.child);
        description.setText(items.get(groupPosition).getChildText());

        // Features with a screenshot open it full screen on tap
        if (items.get(groupPosition).getImageId() != -1) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenshotDialogFragment fragmentDialog = new ScreenshotDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_image_id", items.get(groupPosition).getImageId());
                    fragmentDialog.setArguments(bundle);
                    // The cast needs the adapter's context to be an AppCompatActivity; any other
                    // context throws when the row is tapped.
                    fragmentDialog.show(((AppCompatActivity) context)
                            .getSupportFragmentManager(), "full_screen");
                }
            });
        } else {
            // -1 marks a feature with no screenshot: no click listener is set, and INVISIBLE hides
            // the image while keeping its space in the row.
            imageView.setVisibility(View.INVISIBLE);

        }

        return convertView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Every group expands to one child.
        return 1;
    }

    private View createGroupView(Context context, ViewGroup parent) {
        // The view lookups run once per new row and are cached in the tag, so later binds skip
        // findViewById.
        View convertView = View.inflate(context, R.layout.pro_feature_item, null);
        ListItemViews views = new ListItemViews();
        views.name = (TextView) convertView.findViewById(R.id.title);
        views.description = (TextView) convertView.findViewById(R.id.subtitle);
        views.icon = (ImageView) convertView.findViewById(R.id.imageView_ico);
        convertView.setTag(views);

        return convertView;
    }
}
