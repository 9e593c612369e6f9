package com.server.auditor.ssh.client.fragments.portforward;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.fragments.Screens;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PortForwardRulesTest {

    @Test
    public void createRuleWithHostPicker() throws Exception {
        long hostId = Screens.saveSshHost("box");
        SshNavigationDrawerActivity activity = Screens.start();
        Fragment list = Screens.openDrawerItem(activity, R.string.port_forwarding);
        System.out.println("FRAG " + list + " " + Screens.current(activity));
        View fab = activity.findViewById(R.id.floating_action_button);
        System.out.println("fab enabled " + fab.isEnabled() + " vis " + fab.getVisibility());
        Screens.click(fab);
        Fragment editor = Screens.current(activity);
        System.out.println("EDITOR " + editor);
        View picker = editor.getView().findViewById(R.id.host_picker_root);
        Screens.click(picker);
        Fragment hosts = Screens.current(activity);
        System.out.println("HOSTS " + hosts);
        GridView grid = (GridView) hosts.getView().findViewById(R.id.gridView);
        Screens.clickGrid(grid, o -> o instanceof Host);
        System.out.println("after pick " + Screens.current(activity));
        View v = Screens.current(activity).getView();
        System.out.println("label " + ((TextView) v.findViewById(R.id.hostTextView)).getText());
        ((EditText) v.findViewById(R.id.editForLPort)).setText("18080");
        ((EditText) v.findViewById(R.id.editForHost)).setText("localhost");
        ((EditText) v.findViewById(R.id.editForRPort)).setText("22");
        Screens.clickMenu(activity, R.id.save);
        System.out.println("after save " + Screens.current(activity));
        List<RuleDBModel> rules = AdapterRegistry.getInstance().getPFRulesDBAdapter().getItemListWhichNotDeleted();
        for (RuleDBModel r : rules) System.out.println("RULE " + r.getHostId() + " " + r.getType() + " " + r.getBoundAddress() + " " + r.getLocalPort() + " " + r.getHost() + " " + r.getRemotePort() + " host " + hostId);
        GridView rg = (GridView) Screens.current(activity).getView().findViewById(R.id.gridView);
        System.out.println("rules grid " + rg.getCount() + " " + rg.getChildCount());
        for (int i = 0; i < rg.getChildCount(); i++) { View c = rg.getChildAt(i); System.out.println(" child " + c + " " + c.getTag());
            TextView n = c.findViewById(R.id.header_text); if (n != null) System.out.println("   " + n.getText()); }
    }
}
