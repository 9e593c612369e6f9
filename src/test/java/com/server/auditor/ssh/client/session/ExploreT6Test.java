package com.server.auditor.ssh.client.session;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.SshConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreT6Test {
    static void show(AlertDialog d) {
        TextView state = (TextView) d.findViewById(R.id.state);
        System.out.println("EXPLORE dialog state=" + (state == null ? null : state.getText()));
    }
    @Test
    public void wrongPassword() throws Exception {
        Flow flow = new Flow();
        Host host = Flow.save(new Host(Flow.prop("ssh.host"), "box",
                new SshProperties(Integer.getInteger("ssh.port"), null, null, null, new Identity(Flow.prop("ssh.user"), "wrong", null, false))));
        int id = SshConnector.connectSilently(flow.screen.activity, host);
        flow.await("action_prompt_yes_no").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (String a : new String[]{"action_prompt_keyboard_interactive", "action_prompt_password"}) {
            AlertDialog d = flow.await(a);
            show(d);
            System.out.println("EXPLORE got " + a);
            ((EditText) d.findViewById(R.id.authPromptEditText)).setText("bad");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }
    @Test
    public void both() throws Exception {
        Flow flow = new Flow();
        Identity identity = new Identity(Flow.prop("telnet.user"), Flow.prop("telnet.password"), null, false);
        Host host = Flow.save(new Host(Flow.prop("ssh.host"), "box",
                new SshProperties(Integer.getInteger("ssh.port"), null, null, null, identity),
                new TelnetProperties(null, null, null, null, Integer.getInteger("telnet.port"), identity), null, null));
        System.out.println("EXPLORE item " + host.getItem());
        int id = SshConnector.connectSilently(flow.screen.activity, host);
        AlertDialog d = flow.await("action_prompt_connection_type");
        System.out.println("EXPLORE ssh=" + ((TextView) d.findViewById(R.id.ssh_info_text_view)).getText() + " telnet=" + ((TextView) d.findViewById(R.id.telnet_info_text_view)).getText());
    }
}
