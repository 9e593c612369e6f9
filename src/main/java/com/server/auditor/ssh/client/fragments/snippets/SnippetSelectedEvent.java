package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.models.SnippetItem;

/**
 * Immutable event carrying the snippet that SnippetEditFragment has just saved, posted on the
 * event bus.
 */
public final class SnippetSelectedEvent {
    public final SnippetItem item;

    public SnippetSelectedEvent(SnippetItem item) {
        this.item = item;
    }
}
