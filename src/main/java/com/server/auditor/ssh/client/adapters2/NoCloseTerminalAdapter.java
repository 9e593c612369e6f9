/*
 * Shows the same session rows as TerminalSessionsAdapter, but hides the close badge on each
 * created view. Because the badge is INVISIBLE rather than GONE, it still takes up its layout
 * space.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.models.holders.ConnectionListItem;

public class NoCloseTerminalAdapter extends TerminalSessionsAdapter {

    public NoCloseTerminalAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = super.createView(inflater, parent);

        ConnectionListItem holder = (ConnectionListItem) view.getTag();
        holder.badge.setVisibility(View.INVISIBLE);
        return view;
    }
}
