/*
 * Tests the snippets screen on an account signed up through SyncTestBase. A live SSH session is
 * opened first so a snippet has a connection to run on. A snippet is then created, validated,
 * edited, run and deleted through MainScreen. Each save and the deletion are confirmed in the
 * snippet database adapter, and the run is confirmed by reading the terminal.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.fragments.connections.ActiveConnectionsFragment;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.session.Flow;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.synchronization.SyncTestBase;
import com.valmenex.terminal.session2.TerminalSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Snippets (a Pro screen) listed, created, edited, run on a chosen connection and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnippetListTest extends SyncTestBase {

    private Flow flow;

    @After
    public void closeSessions() {
        // flow is assigned only after signUp, so it is still null if signing up fails.
        if (flow != null) {
            flow.close();
        }
    }

    private static List<SnippetDBModel> snippets() {
        return AdapterRegistry.getInstance().getSnippetDBAdapter().getItemListWhichNotDeleted();
    }

    @Test
    public void snippetsAreCreatedEditedRunOnAChosenConnectionAndDeleted() throws Exception {
        signUp(true);
        flow = new Flow(null);
        MainScreen screen = flow.screen;
        // Runs the work left pending by signing up before the connection starts.
        pump();
        // connectSilently returns the session id awaited below. The host key prompt must be
        // accepted before the terminal appears, and :~$ shows the shell prompt is ready.
        int session = SshConnector.connectSilently(screen.activity,
                Flow.save(Flow.sshHost(new Identity(Flow.USER, Flow.PASSWORD, null, false))));
        assertEquals("action_prompt_yes_no", flow.next());
        Flow.click(DialogInterface.BUTTON_POSITIVE);
        TerminalSession terminal = flow.awaitTerminal(session);
        Flow.screen(terminal, ":~$");

        screen.openFromDrawer(R.string.snippets_title);
        assertTrue(screen.content() instanceof SnippetListFragment);
        screen.activity.findViewById(R.id.floating_action_button).performClick();
        screen.frames();
        assertTrue(screen.content() instanceof SnippetEditFragment);
        screen.type(R.id.editForTitleOfSnippet, "greet");
        screen.menu(R.id.save);
        // A missing script gets the required field error, and nothing is stored.
        assertEquals(screen.activity.getString(R.string.required_field),
                screen.field(R.id.editForSnippetScript).getError().toString());
        assertTrue(snippets().isEmpty());
        screen.type(R.id.editForSnippetScript, "echo hello");
        screen.menu(R.id.save);
        assertEquals(Arrays.asList("greet"), screen.rows());

        screen.longPress("greet");
        screen.menu(R.id.edit);
        assertEquals("echo hello", screen.field(R.id.editForSnippetScript).getText().toString());
        // The script uses shell arithmetic, so the output snippet-42 differs from the typed text
        // and proves the shell ran it rather than echoing the input.
        screen.type(R.id.editForSnippetScript, "echo snippet-$((40+2))");
        screen.menu(R.id.save);
        assertEquals(1, snippets().size());
        assertEquals("echo snippet-$((40+2))", snippets().get(0).getExpression());

        // A tap on the snippet lists the open connections; the chosen one runs it.
        screen.tap("greet");
        assertTrue(screen.content() instanceof ActiveConnectionsFragment);
        // box is the saved host's title and the only open connection, which run then executes the
        // snippet on.
        screen.tap("box");
        screen.menu(R.id.run);
        Flow.screen(terminal, "snippet-42");
        assertTrue(screen.content() instanceof SnippetListFragment);

        screen.longPress("greet");
        screen.menu(R.id.delete);
        // Delete clears both the list and the not-deleted store.
        assertTrue(screen.rows().isEmpty());
        assertTrue(snippets().isEmpty());
    }
}
