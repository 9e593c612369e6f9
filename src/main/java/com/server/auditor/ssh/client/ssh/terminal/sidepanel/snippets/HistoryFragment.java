/*
 * Reuses the snippet list screen but swaps in a loader fed from a history list that the caller
 * supplies.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import com.server.auditor.ssh.client.R;

import java.util.List;

/**
 * Side panel tab listing the commands of the session's shell history, each once; a tap sends the
 * command again through the click listener.
 */
public class HistoryFragment extends SnippetsFragment {

    public interface CommandSource {
        List<String> getCommands();
    }

    private List<String> history;

    public void setHistory(List<String> history) {
        this.history = history;
    }

    @Override
    protected SnippetsAsyncLoader createLoader() {
        // The source reads the field when the loader asks, so a list given to setHistory after the
        // loader was made is the one loaded.
        return new SnippetListLoader(getContext(), new CommandSource() {
            @Override
            public List<String> getCommands() {
                return history;
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.history_title;
    }
}
