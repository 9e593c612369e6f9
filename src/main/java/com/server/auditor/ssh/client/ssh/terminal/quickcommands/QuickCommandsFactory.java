/*
 * Builds the quick-connect side panel and sets what happens once a connection attempt has a
 * result. First the side panel's navigation click listener is invoked. Half a second later a
 * terminal SessionStartEvent is posted on the event bus, carrying the connection and the session
 * that SessionManager returns for the result's type.
 */
package com.server.auditor.ssh.client.ssh.terminal.quickcommands;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valmenex.terminal.sessiontype.SessionType;
import com.server.auditor.ssh.client.fragments.quickconnect.QuickConnectFragment;
import com.server.auditor.ssh.client.util.EventBusHolder;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionStartEvent;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManagerImpl;

public class QuickCommandsFactory {
    public PanelView createPanel(final SidePanelManagerImpl manager){
        QuickConnectFragment panel = new QuickCommandsFragment();
        Bundle args = new Bundle();
        args.putBoolean("without_bg", true);
        panel.setArguments(args);
        panel.setListener(new QuickConnectFragment.ConnectionListener() {
            @Override
            public void onConnect(final Connection connection) {

            }

            @Override
            public void onConnectionResult(final int type, final Connection connection) {
                View.OnClickListener navClick = manager.getNavigationClickListener();
                if(navClick != null){
                    // The listener gets a null view, so it must not depend on its argument.
                    navClick.onClick(null);
                }
                // The Handler binds to the calling thread's Looper, so the event is posted on that
                // thread 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // type is used twice: it selects the session taken from SessionManager and
                        // it is also carried in the event.
                        EventBusHolder.getEventBus().post(new SessionStartEvent(SessionType.Terminal, connection,
                            SessionManager.getInstance().getSession(type), type));
                    }
                }, 500);
            }
        });
        return panel;
    }
}
