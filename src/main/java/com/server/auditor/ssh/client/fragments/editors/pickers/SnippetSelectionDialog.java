/*
 * Lists startup snippets by title in a plain ArrayAdapter over the picker's items, under the
 * select snippet title.
 */
package com.server.auditor.ssh.client.fragments.editors.pickers;

import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Picker of a startup snippet, one row per snippet title.
 */
public class SnippetSelectionDialog extends BasePickerFragment<SnippetItem> {

    /**
     * ArrayAdapter holds the items list itself rather than a copy, so later changes to that list
     * appear once the adapter is notified.
     */
    @Override
    protected BaseAdapter createAdapter() {
        // SnippetItem.toString gives the display title.
        return new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, items);
    }

    @Override
    public int getTitleRes() {
        return R.string.select_snippet;
    }

    @Override
    public int getIconRes() {
        return 0;
    }
}
