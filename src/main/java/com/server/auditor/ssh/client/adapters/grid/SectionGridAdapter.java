/*
 * Base adapter for checkable grid cells shown with sticky headers. createView inflates a cell,
 * stores its child views in a holder kept as the view's tag, and attaches a listener that runs a
 * flip animation on the icon container whenever the cell's checked state changes. Headers are
 * emptied, hidden and share one id, so all rows form a single invisible section unless a subclass
 * overrides them.
 */
package com.server.auditor.ssh.client.adapters.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.holders.ListItemViews;
import com.server.auditor.ssh.client.models.holders.PortForwardingRuleItem;
import com.server.auditor.ssh.client.animation.FlipAnimation;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.util.Collection;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class SectionGridAdapter<T> extends FilterableSectionAdapter<T> implements StickyGridHeadersSimpleAdapter, StickyListHeadersAdapter {
    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Flip duration in milliseconds, 300 by default. Listeners read the field at each flip, so
     * setAnimationDuration also affects cells already created.
     */
    private long animationDuration = 300;

    protected SectionGridAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    /**
     * The holder becomes the view's tag after bindGridItem, so every view made here carries a
     * non-null tag that getView can reuse.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.sa_grid_item, parent, false);

        final GridItemHolder holder = new GridItemHolder();
        holder.name = (TextView) view.findViewById(R.id.header_text);
        holder.description = (TextView) view.findViewById(R.id.footer_text);
        holder.statusIcon = (ImageView) view.findViewById(R.id.button_more);
        holder.badge = (Button) view.findViewById(R.id.additional_clickable_info);
        holder.container = (RelativeLayout) view.findViewById(R.id.gridProgressView);

        bindGridItem(view, holder);

        view.setTag(holder);

        return view;
    }

    /**
     * Reuses or inflates a header, then clears its text and sets both the text and the header view
     * to GONE.
     */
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
        holder.text.setText("");
        holder.text.setVisibility(View.GONE);
        convertView.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * One id for every position keeps all rows in the same section.
     */
    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    private class GridItemHolder extends PortForwardingRuleItem { }

    /**
     * The inflated root must be a CheckableRelativeLayout or the cast throws. The listener
     * captures the icon's parent, which is the view the flip animation runs on.
     */
    protected void bindGridItem(View convertView, ListItemViews holder) {
        final CheckableRelativeLayout layout = (CheckableRelativeLayout) convertView;
        holder.icon = (ImageView) convertView.findViewById(R.id.icon_image);

        final View iconContainer = (View) holder.icon.getParent();
        layout.setOnCheckedListener(createCheckListener(iconContainer, holder));
    }

    private CheckableRelativeLayout.OnCheckedListener createCheckListener(final View iconContainer, final ListItemViews holder) {
        return new CheckableRelativeLayout.OnCheckedListener() {
            @Override
            public void onCheckedChanged(CheckableRelativeLayout checkableRelativeLayout, boolean isChecked) {
                animate(checkableRelativeLayout, holder);
            }

            // A new FlipAnimation between the icon and the checker image is built for each change;
            // checking and unchecking differ only in the swapViews call made before it starts.
            protected void animate(CheckableRelativeLayout checkableView, ListItemViews holder) {
                View checker = checkableView.findViewById(R.id.checkerImage);
                final FlipAnimation flipAnimation = new FlipAnimation(holder.icon, checker);
                flipAnimation.setDuration(animationDuration);
                if (!checkableView.isChecked()) {
                    flipAnimation.swapViews();
                }
                iconContainer.startAnimation(flipAnimation);
            }
        };
    }

    /**
     * The collection is not stored; the refresh relies on the subclass having already updated its
     * own rows, as HostsGroupAdapter does in applyTokens.
     */
    @Override
    protected void publishItems(Collection<? extends T> filteredItems) {
        notifyDataSetChanged();
    }
}
