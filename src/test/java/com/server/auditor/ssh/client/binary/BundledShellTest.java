/*
 * End-to-end test of the bundled shell. It opens the main screen through Flow, checks the
 * installed binary, saves a local host with the editor's defaults and runs a command in that
 * host's terminal. Flow is created inside the test and closed after it, so each run starts and
 * ends its own sessions.
 */
package com.server.auditor.ssh.client.binary;

import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.editors.local.base.BaseLocalEditorFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.valmenex.terminal.session2.TerminalSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's start installs the bundled shell (R.raw.bash: bash/&lt;abi&gt;/bash_bin, here a script that
 * runs the machine's /bin/bash) as files/bin/bash_bin, made executable with /system/bin/chmod (scripts/test-hosts.sh
 * links the machine's chmod there); the new local host editor offers it as its default shell, and a local terminal of
 * that host runs bash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BundledShellTest {

    private Flow flow;

    /**
     * Runs even when the test fails, so no terminal session outlives it.
     */
    @After
    public void closeSessions() {
        flow.close();
    }

    @Test
    public void bashIsInstalledOfferedAndRuns() throws Exception {
        flow = new Flow(null);
        File bin = new File(flow.screen.activity.getFilesDir(), "bin");
        // canExecute holds only if chmod really ran on the installed file.
        assertTrue(new File(bin, "bash_bin").canExecute());
        // Nothing but the shell binary may be in bin.
        assertEquals(1, bin.list().length);

        // Opens the new local host editor through the floating action menu item with that label.
        UiSupport.tapFab(flow.screen.activity.getWindow().getDecorView(), flow.screen.activity.getString(R.string.new_local_menu_item));
        flow.screen.frames();
        BaseLocalEditorFragment editor = (BaseLocalEditorFragment) flow.screen.content();
        // With nothing changed, the spinner's preselected shell is bash and the path field shows
        // the installed binary's path as a hint, not as typed text.
        assertEquals("bash", ((Spinner) editor.getView().findViewById(R.id.localTerminalSpinner)).getSelectedItem());
        assertEquals(new File(bin, "bash_bin").getPath(),
                ((TextView) editor.getView().findViewById(R.id.path_local_edit_text)).getHint().toString());
        // Saves the untouched form, so the new host keeps those defaults.
        editor.onSave();

        // The saved host is the only one, so it is item 0 of the hosts adapter.
        Host local = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter().get(0);
        // connectSilently returns an id, which awaitTerminal uses to wait for that session.
        int id = SshConnector.connectSilently(flow.screen.activity, local);
        TerminalSession session = flow.awaitTerminal(id);
        // BASH_VERSION is set only in bash: sh would print "-42"
        session.write("echo ${BASH_VERSION:+is-bash}-$((6*7))\r");
        // The \r written above acts as Enter; bash expands the line to is-bash-42, and this waits
        // for that text on the session's screen.
        Flow.screen(session, "is-bash-42");
    }
}
