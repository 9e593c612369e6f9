/*
 * Holds the name, command and checkbox views of one snippet row; the constructor leaves them null,
 * so the binding code must assign them.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * View holder class for snippet item.
 */
class SnippetViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView commandView;
    public CheckBox checkBox;

    public SnippetViewHolder(View itemView) {
        super(itemView);
    }
}
