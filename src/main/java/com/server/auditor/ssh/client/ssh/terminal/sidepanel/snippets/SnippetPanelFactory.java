/*
 * Builds the snippets side panel for a session and routes a chosen snippet into that session's
 * terminal. createPanel passes the session history and connection type to a new CommandsFragment
 * and wires both its tap and long-press listeners to executeSnippet.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel.snippets;

import android.content.SharedPreferences;

import com.valmenex.terminal.session2.TerminalSession;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.SnippetClickListener;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManagerImpl;

public class SnippetPanelFactory {

    public PanelView createPanel(SidePanelManagerImpl panel) {
        TerminalSession session = SessionManager.getInstance().getSession(panel.getSessionId());

        CommandsFragment fragment = new CommandsFragment();

        // Without a live session the fragment gets no tags and no connection type, so updateTabs
        // leaves the tabs untouched.
        if(session != null) {
            fragment.setTags(session.getHistory());
            fragment.setConnectionType(panel.getConnection().getItem());
        }

        fragment.setOnSnippetSelected(new SnippetClickListener() {
            @Override
            public void onSnippetSelected(SnippetItem snippetItem) {
                executeSnippet(snippetItem, panel);
            }
        });

        fragment.setOnSnippetLongPressed(new SnippetClickListener() {
            @Override
            public void onSnippetSelected(SnippetItem snippetItem) {
                executeSnippet(snippetItem, panel);
            }
        });

        return fragment;
    }

    protected void executeSnippet(SnippetItem snippetItem, SidePanelManagerImpl panel) {
        // The session is looked up again at tap time by the panel's id; if it has ended, nothing
        // is written.
        TerminalSession session = SessionManager.getInstance().getSession(panel.getSessionId());
        SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
        if (session != null) {
            // With the execute preference on (the default) a newline is appended so the command
            // runs; otherwise it is only typed at the prompt.
            if(preferences.getBoolean("key_sidepanel_command_execute", true)) {
                session.write(snippetItem.getExpression() + "\n");
            } else {
                session.write(snippetItem.getExpression());
            }
        }
        // Invoked with a null view whether or not anything was written.
        panel.getNavigationClickListener().onClick(null);
    }

}
