/*
 * Keeps the checked positions in a SparseBooleanArray beside a selection-mode flag for subclass
 * adapters. A position is stored only while it is checked. Adding one turns selection mode on, and
 * removing the last one turns it off.
 */
package com.server.auditor.ssh.client.sftp.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private boolean selectionMode = false;

    /**
     * Builds the whole position list on every call, so each check costs time linear in the number
     * of selections.
     */
    public boolean isSelected(int position) {
        return getSelectedPositions().contains(position);
    }

    public void enterSelectionMode() {
        selectionMode = true;
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
            selectionMode = true;
        }
        if (selectedItems.size() == 0) {
            selectionMode = false;
        }
    }

    /**
     * Takes the positions before clearing so each formerly checked row can be redrawn; a selection
     * of {2, 5} notifies items 2 and 5. With nothing selected, the whole set is redrawn instead.
     */
    public void clearSelection() {
        List<Integer> selection = getSelectedPositions();
        selectedItems.clear();
        selectionMode = false;
        if (selection.size() == 0) {
            notifyDataSetChanged();
        } else {
            for (Integer i : selection) {
                notifyItemChanged(i);
            }
        }
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Keys come back in ascending order, since SparseBooleanArray keeps them sorted.
     */
    public List<Integer> getSelectedPositions() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }

        return items;
    }
}
