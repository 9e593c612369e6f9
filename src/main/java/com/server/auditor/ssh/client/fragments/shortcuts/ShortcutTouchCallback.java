/*
 * Configures dragging for the shortcut list, with swipes and long-press drags disabled, so a drag
 * only starts when code calls startDrag. Each step of a drag goes to the move listener, which
 * reorders the data. When the drop ends, the row's elevation is reset and the order saver gets the
 * row's final adapter position so it can persist the order.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.server.auditor.ssh.client.R;

class ShortcutTouchCallback extends ItemTouchHelper.Callback {

    private final OnItemMoveListener moveListener;
    private ShortcutsFragment.OrderSaver orderListener;

    ShortcutTouchCallback(OnItemMoveListener moveListener, ShortcutsFragment.OrderSaver orderListener) {
        this.moveListener = moveListener;
        this.orderListener = orderListener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Vertical drag only; the zero swipe flags match the disabled swipe.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The listener's return value is ignored, and returning true tells the helper that the
        // move was applied.
        moveListener.canMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Lifts the dragged row while it is selected; clearView sets the elevation back to
            // zero.
            ViewCompat.setElevation(viewHolder.itemView, viewHolder.itemView.getResources().getDimension(R.dimen.drag_elevation));
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ViewCompat.setElevation(viewHolder.itemView, 0.0f);
        if (orderListener != null) {
            // Runs once per drop. The holder's position at this point is where the group landed,
            // and OrderSaver uses it to find the group to store.
            orderListener.onGroupMoved(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipedDirection) {

    }
}
