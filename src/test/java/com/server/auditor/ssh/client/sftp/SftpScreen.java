/*
 * Sets up the SFTP screen and the helpers that the SFTP and transfer tests share. `open` or
 * `start` saves the host from the ssh.* system properties and opens the test's own JSch
 * connection. It creates a fresh remote work folder, then builds the drawer activity on the SFTP
 * screen and waits for both panes to have presenters. The UI helpers tap views, menus and dialogs
 * and then run the main looper. `await` and `awaitRows` poll the UI state under Robolectric's
 * clock. The remote helpers arrange and inspect files over the test's channel, and `close` must
 * run after each test.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.hostpicker.HostListFragment;
import com.server.auditor.ssh.client.hostops.HostManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.sftp.adapter.FileListAdapter;
import com.server.auditor.ssh.client.transfer.TransferManager;
import com.valmenex.terminal.transport.local.LocalFileTransport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the SFTP and transfer tests share: the SFTP screen as the drawer activity reopens it (the saved host
 * "sshd" points at the test sshd from the ssh.* system properties), taps on its panes, the host-key prompt
 * answered as a user does, and a second SFTP connection of the test's own (JSch) that arranges and reads
 * the remote files in a fresh folder of the user's home.
 */
public final class SftpScreen {

    /**
     * Built by Robolectric and set up in the constructor; all the UI helpers act on it.
     */
    public final SshNavigationDrawerActivity activity;
    /**
     * The SFTP fragment found in the content frame; its two panes back `pane`.
     */
    public final SftpFragment sftp;
    /** The local pane's root, the transfers' temp folder on the device and the remote work folder. */
    public final File local;
    public final File temp;
    public final String remote;
    /** The saved host's id. */
    public final long hostId;
    /** The test's own SFTP connection to the host. */
    public final ChannelSftp channel;
    /**
     * Kept only so that `close` can disconnect it.
     */
    private final Session ssh;

    private SftpScreen(long hostId, String remote, Session ssh, ChannelSftp channel) throws Exception {
        this.hostId = hostId;
        this.remote = remote;
        this.ssh = ssh;
        this.channel = channel;
        // The local transport and the transfers keep the external storage folder of the test that first used them in
        // statics (one per process in the app), so those folders serve every test; the local root is emptied here.
        local = new File((String) field(LocalFileTransport.class, "storageRoot").get(null));
        temp = new File((String) field(TransferManager.class, "TEMP_DIR").get(null));
        // Deletes the root itself too; the `mkdirs` that follows makes it again, empty.
        removeLocal(local);
        local.mkdirs();
        // Only the parent is created here; the temp folder itself is not made.
        temp.getParentFile().mkdirs();
        // `commit` writes synchronously, so the activity built next opens on the SFTP screen.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putString("LastOpenedFragment", "Sftp").commit();
        activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        sftp = (SftpFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Both panes start on the device (their listing comes later); a host picked before would be connected twice.
        await("the local panes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both presenters must exist before any test taps a pane.
                return pane(0).getPresenter() != null && pane(1).getPresenter() != null;
            }
        });
    }

    /** Saves the host, makes the remote work folder, then opens the app on its SFTP screen. */
    public static SftpScreen open() throws Exception {
        // Clears the app singletons left by the previous test before anything is saved.
        UiSupport.resetSingletons();
        return start();
    }

    /** As open, for a test that has already set up the app (logged in). */
    public static SftpScreen start() throws Exception {
        AppHost.bindServices();
        // Grants storage permission before the activity starts, so the local pane can list
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The title "sshd" is how `pickHost` finds this host in the picker.
        long hostId = new HostManager(AdapterRegistry.getInstance().getSyncServiceHelper()).saveHost(new Host(
                System.getProperty("ssh.host"), "sshd", new SshProperties(Integer.getInteger("ssh.port"), null, null, null,
                new Identity(System.getProperty("ssh.user"), System.getProperty("ssh.password"), null, false))));
        Session ssh = new JSch().getSession(System.getProperty("ssh.user"), System.getProperty("ssh.host"), Integer.getInteger("ssh.port"));
        ssh.setPassword(System.getProperty("ssh.password"));
        // Unlike the app, the test's own connection takes any host key without asking.
        ssh.setConfig("StrictHostKeyChecking", "no");
        ssh.connect(10000);
        ChannelSftp channel = (ChannelSftp) ssh.openChannel("sftp");
        channel.connect(10000);
        // `nanoTime` makes the folder name differ between tests, so leftover folders do not clash.
        String remote = channel.getHome() + "/t8-" + System.nanoTime();
        channel.mkdir(remote);
        return new SftpScreen(hostId, remote, ssh, channel);
    }

    /** Removes the remote work folder and closes the app's sessions (SFTP and the terminals some tests open). */
    public void close() throws Exception {
        // The folder is removed while the channel is still open, before it disconnects.
        remove(remote);
        channel.disconnect();
        ssh.disconnect();
        com.server.auditor.ssh.client.session.SessionManager.getInstance().closeAllSessions();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // `getDeclaredField` and `setAccessible` are needed to reach private statics and instance
        // fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void removeLocal(File file) {
        // Empties folders depth-first; a plain file just gets an empty array.
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            removeLocal(child);
        }
        file.delete();
    }

    /** Waits until the dialog (a transfer's progress dialog) has closed. */
    public void awaitClosed(final android.app.Dialog dialog) throws Exception {
        await("the dialog to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    // ---- the app's panes ----

    public SftpFileSystemFragment pane(int index) {
        // Any index other than 0 returns the second pane.
        return index == 0 ? sftp.firstFragment : sftp.secondFragment;
    }

    public static List<String> rows(SftpFileSystemFragment pane) {
        // Names come in the adapter's display order, ".." included, which is what the sort checks
        // compare against.
        FileListAdapter adapter = (FileListAdapter) list(pane).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private static RecyclerView list(SftpFileSystemFragment pane) {
        return (RecyclerView) pane.getView().findViewById(R.id.sftp_recyclerView);
    }

    /** Waits until the pane shows the folder with exactly these rows. */
    public void awaitRows(final SftpFileSystemFragment pane, final String path, final String... names) throws Exception {
        try {
            // Both the path and the exact ordered list must match at the same poll.
            await("pane at " + path + " showing " + java.util.Arrays.toString(names), new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return path.equals(pane.getCurrentPath()) && rows(pane).equals(java.util.Arrays.asList(names));
                }
            });
        } catch (AssertionError e) {
            // On timeout the message gets the pane's actual path and rows added, which explains
            // the failure.
            throw new AssertionError(e.getMessage() + "; pane " + (pane == pane(0) ? 0 : 1) + " shows "
                    + pane.getCurrentPath() + " " + rows(pane));
        }
    }

    /** Pulls the pane's list down, as a user does to list the folder again. */
    public void pullToRefresh(SftpFileSystemFragment pane) throws Exception {
        View layout = pane.getView().findViewById(R.id.swipeRefreshLayoutSftp);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(layout)).onRefresh();
        idle();
    }

    /** Waits until the pane shows a row with this name. */
    public void awaitRow(final SftpFileSystemFragment pane, final String name) throws Exception {
        await("a row " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(pane).contains(name);
            }
        });
    }

    public void tapRow(SftpFileSystemFragment pane, String name) throws Exception {
        // A tap opens a folder, or toggles the row when a selection is active.
        row(pane, name).performClick();
        idle();
    }

    public void longPressRow(SftpFileSystemFragment pane, String name) throws Exception {
        row(pane, name).performLongClick();
        idle();
    }

    private View row(SftpFileSystemFragment pane, String name) throws Exception {
        // A missing name gives -1, which finds no holder, so the assert below fails.
        int position = rows(pane).indexOf(name);
        RecyclerView list = list(pane);
        // Lays the list out at 480 by 2000 px so that the holder for the position is bound. A row
        // below that height would have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + name + " in " + rows(pane), holder);
        return holder.itemView;
    }

    /** Taps an entry of the pane's header menu (back, forward, home, sort, new folder). */
    public void headerMenu(SftpFileSystemFragment pane, int title) throws Exception {
        pane.getView().findViewById(R.id.buttonActionMenuHeader).performClick();
        // The popup row is matched by the title's text.
        UiSupport.tapPopupRow(activity.getString(title));
        idle();
    }

    /** Taps an item of the selection's action bar (the pane's contextual menu). */
    public void actionItem(SftpFileSystemFragment pane, int itemId) throws Exception {
        // The action mode exists only after a long press started a selection; otherwise this is
        // null.
        ActionMode mode = (ActionMode) field(SftpFileSystemFragment.class, "actionMode").get(pane);
        mode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static AlertDialog dialog() {
        // Returns the newest alert dialog, whatever its title.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The last dialog shown with this title, or null. */
    public AlertDialog shown(int title) {
        // Searches from the newest dialog back, so a repeated title returns the latest one.
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && activity.getString(title).equals(
                    String.valueOf(shadowOf((AlertDialog) dialogs.get(i)).getTitle()))) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    public AlertDialog awaitShown(final int title) throws Exception {
        await("a dialog " + activity.getString(title), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(title) != null;
            }
        });
        // Looks the dialog up again after the wait, because the callable returns only a Boolean.
        return shown(title);
    }

    public void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Lets the button's posted work run.
        idle();
    }

    /**
     * Picks the saved host in the pane's host picker and connects as a user does, accepting the host key when
     * asked (the second pane on the same host reuses the open SFTP session and asks nothing).
     */
    public void pickHost(SftpFileSystemFragment pane, boolean asked) throws Exception {
        // Clicking the picker opens the host list as a child fragment of the pane.
        pane.getView().findViewById(R.id.host_picker_root).performClick();
        idle();
        HostListFragment hosts = (HostListFragment) pane.getChildFragmentManager().findFragmentById(R.id.host_picker_container);
        for (int i = 0; i < hosts.getAdapter().getCount(); i++) {
            Object item = hosts.getAdapter().getItem(i);
            // Every row titled "sshd" is clicked, not just the first.
            if (item instanceof Host && "sshd".equals(((Host) item).getTitle())) {
                hosts.onItemClick(null, null, i, i);
            }
        }
        // Pass false when the host key was already accepted for this host.
        if (asked) {
            acceptHostKey();
        }
    }

    /** Answers the host-key prompt of a connection as a user does: Connect; then lets the connected state close it. */
    public void acceptHostKey() throws Exception {
        // The prompt arrives as an intent with this action, and the activity is built from it.
        Intent prompt = awaitStarted("action_prompt_yes_no");
        ActivityController<SshUserInfoActivity> info = Robolectric.buildActivity(SshUserInfoActivity.class, prompt).setup();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Hands the success intent to the same activity, then runs the looper 2 s so it can close.
        info.newIntent(awaitStarted("action_success"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Connects the pane to the saved host and enters the remote work folder from the home folder. */
    public void enterWork(final SftpFileSystemFragment pane, boolean asked) throws Exception {
        pickHost(pane, asked);
        // The work folder's row name in the home listing.
        final String work = remote.substring(remote.lastIndexOf('/') + 1);
        awaitRow(pane, work);
        tapRow(pane, work);
        await("the work folder", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done only once the path is the work folder and the home listing's row for it is
                // gone.
                return remote.equals(pane.getCurrentPath()) && !rows(pane).contains(work);
            }
        });
    }

    /** Waits for the app to start an activity with this action or of this class (simple name). */
    public Intent awaitStarted(final String what) throws Exception {
        // A one-slot array lets the anonymous `Callable` pass the intent out.
        final Intent[] found = new Intent[1];
        await(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll takes one intent off the started queue, so intents that do not match
                // are dropped.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && (what.equals(next.getAction()) || next.getComponent() != null
                        && next.getComponent().getClassName().endsWith("." + what))) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public void idle() {
        // Advances the main looper and its clock by 20 ms, so posted and slightly delayed work
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 30 s. */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        // 30000 ms is the limit for every wait in the SFTP tests.
        UiSupport.await(what, 30000, condition);
    }

    // ---- the remote files, through the test's own SFTP connection ----

    public void put(String path, String text) throws Exception {
        // Writes the text as UTF-8, replacing any file already at the path.
        channel.put(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), path);
    }

    public String read(String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        channel.get(path, out);
        // Decodes as UTF-8, matching how `put` wrote the text.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The names in a remote folder, sorted, without "." and "..". */
    public List<String> list(String path) throws Exception {
        List<String> names = new ArrayList<>();
        // The channel returns a raw `Vector` of `LsEntry` objects.
        for (Object entry : (Vector<?>) channel.ls(path)) {
            String name = ((ChannelSftp.LsEntry) entry).getFilename();
            if (!name.equals(".") && !name.equals("..")) {
                names.add(name);
            }
        }
        // Sorting makes the result independent of the server's listing order.
        java.util.Collections.sort(names);
        return names;
    }

    public void remove(String path) throws Exception {
        // Removes recursively, since `rmdir` works only on an empty folder.
        if (channel.stat(path).isDir()) {
            // Restores access first, so a folder set to mode 0 can still be listed and emptied.
            channel.chmod(0700, path);
            for (String name : list(path)) {
                remove(path + "/" + name);
            }
            channel.rmdir(path);
        } else {
            channel.rm(path);
        }
    }
}
