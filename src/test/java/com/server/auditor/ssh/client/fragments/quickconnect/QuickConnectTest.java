package com.server.auditor.ssh.client.fragments.quickconnect;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.quickconnect.item.ConnectionListItem;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.session.SessionManager;
import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickConnectTest {

    private Flow flow;

    @After
    public void closeSessions() {
        flow.close();
    }

    private AbsListView suggestions() {
        Fragment quick = flow.screen.content();
        return ((StickyListHeadersListView) quick.getView().findViewById(R.id.listView)).getWrappedList();
    }

    private void dump(String what) {
        AbsListView list = suggestions();
        Screens.idle();
        StringBuilder b = new StringBuilder(what + ":");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ConnectionListItem) b.append(" [").append(((ConnectionListItem) o).getTitle(null)).append(" / ").append(((ConnectionListItem) o).getCommand()).append(" / ").append(activityString(((ConnectionListItem) o).getSectionId())).append("]");
        }
        System.out.println(b);
    }

    private String activityString(int id) { return flow.screen.activity.getString(id); }

    @Test
    public void explore() throws Exception {
        flow = new Flow(null);
        Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false)));
        SshNavigationDrawerActivity activity = flow.screen.activity;
        flow.screen.openFromDrawer(R.string.connections_fragment);
        Screens.click(activity.findViewById(R.id.floating_action_button));
        System.out.println("CONTENT " + flow.screen.content());
        UiSupport.await("loaded", 5000, () -> suggestions().getAdapter().getCount() > 0);
        dump("initial");
        EditText field = (EditText) flow.screen.content().getView().findViewById(R.id.quick_connect_edit_text);
        View connect = flow.screen.content().getView().findViewById(R.id.buttonConnect);
        field.setText("bo");
        dump("bo");
        field.setText("");
        dump("empty");
        System.out.println("connect enabled " + connect.isEnabled());
        field.setText("ssh " + Flow.USER + "@" + TestSupport.prop("ssh.host") + " -p " + TestSupport.prop("ssh.port"));
        System.out.println("connect enabled " + connect.isEnabled());
        Screens.click(connect);
        for (int i = 0; i < 4; i++) {
            String n = flow.next();
            System.out.println("NEXT " + n);
            if (n.equals("action_prompt_yes_no")) Flow.click(DialogInterface.BUTTON_POSITIVE);
            else if (n.equals("action_prompt_keyboard_interactive")) Flow.answer(Flow.PASSWORD, false);
            else if (n.equals("action_success")) break;
        }
        UiSupport.await("popped", 20000, () -> !(flow.screen.content() instanceof QuickConnectFragment));
        System.out.println("after " + flow.screen.content() + " used " + SessionManager.getInstance().getUsedHosts());
        System.out.println("history " + AdapterRegistry.getInstance().getHistoryDBAdapter().getItemList(null).size());
    }
}
