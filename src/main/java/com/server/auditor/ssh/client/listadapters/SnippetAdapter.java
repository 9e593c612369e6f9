/*
 * Shows snippets as list rows on top of the base adapter. The row id and getStableId both use the
 * snippet id, the name is its display title, and the footer joins a localized label with the
 * snippet's expression.
 */
package com.server.auditor.ssh.client.listadapters;

import android.content.Context;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.holders.ListItemBase;

public class SnippetAdapter extends ItemListAdapter<SnippetItem> {

    public SnippetAdapter(Context context) {
        super(context);
    }

    @Override
    protected ListItemBase getHolder(int position, View view) {
        SnippetItem snippet = getItem(position);

        ListItemBase itemHolder = super.getHolder(position, view);
        itemHolder.itemId = snippet.getId();
        itemHolder.name.setText(snippet.getDisplayTitle());
        itemHolder.icon.setImageResource(R.drawable.ic_snippets_icon_circle);
        // For example, a label of Script and the expression ls -la give the footer Script: ls -la.
        String footer = String.format("%s: %s", context.getString(R.string.snippet_list_footer_script), snippet.getExpression());
        itemHolder.description.setText(footer);

        return itemHolder;
    }

    @Override
    protected long getStableId(SnippetItem item) {
        return item.getId();
    }
}
