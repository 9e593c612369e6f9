/*
 * A plain row holder with public, mutable view fields and no behaviour of its own.
 */
package com.server.auditor.ssh.client.models.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row holder of the SFTP file list; FileListAdapter fills the view references once per row.
 */
public class FileViewHolder extends RecyclerView.ViewHolder {

    public TextView headerText;
    public TextView footerText;
    public TextView footer1Text;
    public TextView footer2Text;
    public TextView footer3Text;
    public ImageView iconImage;
    public ImageView checkerImage;
    public ImageView moreButton;

    /**
     * Only hands itemView to the base class; every field stays null until it is assigned from
     * outside, so it must be set before use.
     */
    public FileViewHolder(View itemView) {
        super(itemView);
    }
}
