/*
 * Shows each stored shortcut group as a row of four key labels with a drag handle and a delete
 * button, and reorders groups when they are dragged. A touch-down on a row's handle goes to the
 * drag listener, and a delete tap goes to the delete listener with the row's current adapter
 * position. During a drag, canMove gives the moved group a new order value between its new
 * neighbours, then moves it in the list the adapter owns. That list is returned live by getGroups,
 * so later readers see the dragged order without any copy.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyLabelUtils;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.ShortcutGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ShortcutGroupAdapter extends RecyclerView.Adapter implements OnItemMoveListener {

    private OnViewHolderSelectedListener dragListener;
    private OnPositionChangedListener deleteListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroup((GroupViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    /**
     * The adapter's own list, separate from any list passed to setGroups; drags reorder it in
     * place, and the row count comes from its size.
     */
    private List<ShortcutGroup> groups = new ArrayList<>();

    ShortcutGroupAdapter(OnViewHolderSelectedListener dragListener, OnPositionChangedListener deleteListener) {
        this.dragListener = dragListener;
        this.deleteListener = deleteListener;
    }

    public List<ShortcutGroup> getGroups() {
        return groups;
    }

    /**
     * Copies the contents and does not notify the view, so callers follow up with a notify call.
     * Passing this adapter's own list would leave it empty, because clear runs before addAll.
     */
    public void setGroups(List<ShortcutGroup> newGroups) {
        groups.clear();
        groups.addAll(newGroups);
    }

    public Object getItem(int position) {
        return groups.get(position);
    }

    /**
     * Listeners are attached once per holder here, not in bindGroup, and read the position on each
     * event, so recycled holders stay correct.
     */
    public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shortcuts_group, parent, false);
        final GroupViewHolder holder = new GroupViewHolder(view);
        attachListeners(holder);
        return holder;
    }

    private void attachListeners(final GroupViewHolder holder) {
        holder.dragAnchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial press counts, so a single touch starts at most one drag.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    if (dragListener != null) {
                        dragListener.onViewHolderSelected(holder);
                    }
                }

                // Returning false leaves the event unconsumed, so the view still receives the rest
                // of the gesture.
                return false;
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteListener != null) {
                    int position = holder.getAdapterPosition();
                    // The position is NO_POSITION while the holder is detached or a layout is
                    // pending, and that tap is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        deleteListener.onPositionChanged(position);
                    }
                }
            }
        });
    }

    public void bindGroup(GroupViewHolder holder, int position) {
        ShortcutGroup group = groups.get(position);
        // Reads one key per label, so the group's key array must hold at least four entries.
        for (int i = 0; i < holder.keyViews.length; i++) {
            String currentKey = group.getKeys()[i];
            KeyLabelUtils.applyTheme("Non Terminal Light", holder.keyViews[i]);
            KeyLabelUtils.setKeyLabel("Non Terminal Light", holder.keyViews[i], currentKey, 0);
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {

        TextView[] keyViews;
        View dragAnchor;
        View deleteButton;

        GroupViewHolder(View view) {
            super(view);
            dragAnchor = view.findViewById(R.id.drag_anchor_view);
            deleteButton = view.findViewById(R.id.delete_group);
            keyViews = new TextView[] {
                    (TextView) view.findViewById(R.id.key1),
                    (TextView) view.findViewById(R.id.key2),
                    (TextView) view.findViewById(R.id.key3),
                    (TextView) view.findViewById(R.id.key4)};
        }
    }

    /**
     * Before moving the group, computes its new order value. With orders 0,100,200,300, moving
     * index 0 to index 2 takes the midpoint of orders at 2 and 3, which is 250. Moving index 3 to
     * index 1 takes the midpoint of orders at 0 and 1, which is 50. Moving to index 0 gives first
     * minus 100, and moving to the last index gives last plus 100. When from equals to, no order
     * changes.
     */
    @Override
    public boolean canMove(int fromPosition, int toPosition) {
        // Give the moved group an order value that sorts it between its new neighbours
        if (toPosition == 0) {
            groups.get(fromPosition).setOrder(groups.get(0).getOrder() - 100);
        } else if (toPosition == groups.size() - 1) {
            groups.get(fromPosition).setOrder(groups.get(toPosition).getOrder() + 100);
        } else {
            if (fromPosition < toPosition) {
                double currentPosition = groups.get(toPosition).getOrder();
                double nextPos = groups.get(toPosition + 1).getOrder();
                double newPosition = currentPosition + (nextPos - currentPosition) / 2;
                groups.get(fromPosition).setOrder(newPosition);
            } else if (toPosition < fromPosition) {
                double currentPosition = groups.get(toPosition - 1).getOrder();
                double nextPos = groups.get(toPosition).getOrder();
                double newPosition = currentPosition + (nextPos - currentPosition) / 2;
                groups.get(fromPosition).setOrder(newPosition);
            }
        }

        // Adjacent swaps shift the groups in between by one place, so the list ends up as if the
        // item had been removed and reinserted at toPosition.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(groups, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(groups, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

}
