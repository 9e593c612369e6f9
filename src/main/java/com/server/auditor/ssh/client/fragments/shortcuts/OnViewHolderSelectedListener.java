/*
 * A callback that receives the RecyclerView.ViewHolder reported as selected.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.support.v7.widget.RecyclerView;

interface OnViewHolderSelectedListener {
    void onViewHolderSelected(RecyclerView.ViewHolder viewHolder);
}
