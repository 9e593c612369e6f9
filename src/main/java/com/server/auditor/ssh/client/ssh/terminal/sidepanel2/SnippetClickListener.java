/*
 * Callback that receives a chosen snippet item.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import com.server.auditor.ssh.client.models.SnippetItem;

public interface SnippetClickListener {
    void onSnippetSelected(SnippetItem snippetItem);
}
