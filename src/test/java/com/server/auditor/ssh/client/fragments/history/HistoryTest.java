package com.server.auditor.ssh.client.fragments.history;

import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListDetailsReconnectAndDelete() throws Exception {
        flow = new Flow(null);
        Host host = Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        long datesId = AdapterRegistry.getInstance().getHistoryDatesDBAdapter().createItemByConnection(host);
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.history_title);
        UiSupport.await("history loaded", 5000, () -> Screens.items(activity) == 1);
        View row = Screens.grid(activity).getChildAt(Screens.gridPosition(Screens.grid(activity), o -> o instanceof UsedHost));
        System.out.println("ROW " + text(row, R.id.header_text) + " | " + text(row, R.id.footer_text) + " | " + text(row, R.id.text_date));
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        System.out.println("DETAILS " + flow.screen.content());
        View d = flow.screen.content().getView();
        for (int id : new int[]{R.id.connection_alias, R.id.host_address, R.id.host_port, R.id.username, R.id.password, R.id.connection_status, R.id.protocol_type})
            System.out.println("  " + activity.getResources().getResourceEntryName(id) + " = " + text(d, id));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Screens.click(toolbar.getMenu().findItem(R.id.reconnect).getActionView());
        String n = flow.next();
        System.out.println("NEXT " + n);
        if (n.equals("action_prompt_yes_no")) Flow.click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("NEXT2 " + flow.next());
        UiSupport.await("details closed", 20000, () -> !(flow.screen.content() instanceof ConnectionDetailsFragment));
        System.out.println("NOW " + flow.screen.content() + " sessions " + SessionManager.getInstance().getSessionIds() + " items " + Screens.items(activity));
        SessionManager.getInstance().closeAllSessions();
        UiSupport.await("closed", 5000, () -> SessionManager.getInstance().getSessionIds().isEmpty());
        Screens.idle();
        System.out.println("items " + Screens.items(activity));
        Screens.longClickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        Screens.actionItem(flow.screen.content(), R.id.connect);
        UiSupport.await("connected again", 20000, () -> SessionManager.getInstance().getSessionIds().size() == 1);
        System.out.println("sessions " + SessionManager.getInstance().getSessionIds());
        SessionManager.getInstance().closeAllSessions();
        UiSupport.await("closed", 5000, () -> SessionManager.getInstance().getSessionIds().isEmpty());
        Screens.clickGrid(Screens.grid(activity), o -> o instanceof UsedHost);
        Screens.clickMenu(activity, R.id.delete);
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        System.out.println("after delete " + flow.screen.content() + " items " + Screens.items(activity) + " db " + AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null).size());
    }
}
