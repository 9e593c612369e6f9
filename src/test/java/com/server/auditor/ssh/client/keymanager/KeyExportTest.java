/*
 * Drives key export end to end under Robolectric against a real SSH server whose host, port, user
 * and password come from system properties. Before each test the account's authorized_keys is
 * copied aside, and afterwards that copy is put back or the file is removed, so the appended
 * public key does not outlive the run. The single test stores a key, reaches its edit screen
 * through the drawer's key list, and runs the three exports in a fixed order. Host-key checking is
 * exercised on the way: a mismatching known_hosts entry must be refused before an unknown host is
 * accepted.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;

import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.containers.BaseSelectionFragment;
import com.server.auditor.ssh.client.fragments.identity.IdentityListFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.valmenex.terminal.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A stored key (private part only) is exported from its edit screen by mail (KeyExporter's files and share
 * intent), to a file (ExportKeyDialog) and to the test sshd's authorized_keys (SshKeyExpActivity), after which a key
 * login works; then it is deleted from the key list. The user's authorized_keys is restored afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyExportTest {

    /**
     * Read once at class load; Integer.parseInt throws when ssh.port is unset, which fails class
     * initialisation and so every test here.
     */
    private static final String HOST = System.getProperty("ssh.host");
    private static final int PORT = Integer.parseInt(System.getProperty("ssh.port"));
    private static final String USER = System.getProperty("ssh.user");
    private static final String PASSWORD = System.getProperty("ssh.password");

    /**
     * Singletons are reset so state left by an earlier test does not carry over, and external
     * storage is marked mounted because the file export writes under it.
     */
    @Before
    public void setUp() throws Exception {
        UiSupport.resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The trailing "; true" gives the command a zero exit status even when the account has no
        // authorized_keys yet; cp's complaint is discarded.
        TestSupport.exec(null, "cp -p .ssh/authorized_keys .ssh/authorized_keys.saved 2>/dev/null; true");
    }

    @After
    public void tearDown() throws Exception {
        // A saved copy means the file existed before and is moved back over the one the export
        // appended to; with no copy the file is deleted, as it did not exist at setup.
        TestSupport.exec(null, "if [ -f .ssh/authorized_keys.saved ]; then mv .ssh/authorized_keys.saved .ssh/authorized_keys;"
                + " else rm -f .ssh/authorized_keys; fi");
    }

    @Test
    public void keyIsExportedByMailToFileAndToHostThenDeleted() throws Exception {
        String privateKey = new String(Files.readAllBytes(Paths.get(getClass().getResource("/keys/openssh_rsa").toURI())));
        // The key is titled "laptop"; that title names the mailed public file below.
        AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(new SshKeyDBModel("laptop", "", privateKey, ""));
        // The drawer activity opens the fragment recorded under LastOpenedFragment, so this value
        // makes its content frame the key list that is cast below.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putString("LastOpenedFragment", "SshIdentities").commit();
        AppHost.bindServices();
        SshNavigationDrawerActivity drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        IdentityListFragment keyList = (IdentityListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Clicking position 0 only records the started editor intent, as Robolectric launches
        // nothing; the editor is then built from that intent.
        keyList.handleItemClick(0);
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup().get();

        // By mail: the public and private key files are written and attached to a share intent
        shadowOf(editor).clickMenuItem(R.id.export_via_email);
        // The started intent carries the actual send intent in EXTRA_INTENT, so the attachments
        // are read from the inner one.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments in order: the public part named after the key title plus ".pub",
        // then the private file, whose bytes must equal the stored key text.
        assertEquals(2, files.size());
        assertEquals("laptop.pub", new File(files.get(0).getPath()).getName());
        assertEquals(privateKey, new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath())));

        // To a file named in ExportKeyDialog
        shadowOf(editor).clickMenuItem(R.id.export_to_file);
        // The dialog's view is the path field; the target sits in a backup folder the test never
        // creates, so the read further down passes only if the export wrote the file there.
        AlertDialog pathDialog = ShadowAlertDialog.getLatestAlertDialog();
        File target = new File(Environment.getExternalStorageDirectory(), "backup/laptop_rsa");
        ((EditText) shadowOf(pathDialog).getView()).setText(target.getPath());
        pathDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the file exists
        // before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(privateKey, new String(Files.readAllBytes(target.toPath())));

        // To the host: its public part is appended to authorized_keys over SSH, and the key then logs in
        shadowOf(editor).clickMenuItem(R.id.export_to_host);
        // The export screen is built from the intent the editor started, then filled with the
        // server settings from the system properties.
        SshKeyExpActivity export = Robolectric.buildActivity(SshKeyExpActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ((EditText) export.findViewById(R.id.export_host)).setText(HOST);
        ((EditText) export.findViewById(R.id.export_port)).setText(String.valueOf(PORT));
        ((EditText) export.findViewById(R.id.export_username)).setText(USER);
        ((EditText) export.findViewById(R.id.export_password)).setText(PASSWORD);
        // A host key other than the one kept for this host is refused
        byte[] otherKey = ByteBuffer.allocate(51).putInt(11).put("ssh-ed25519".getBytes()).putInt(32).put(new byte[32]).array();
        // The blob just built follows the SSH wire layout: a 4-byte length 11, the 11-byte type
        // name, a 4-byte length 32 and 32 key bytes, 4 + 11 + 4 + 32 = 51.
        File knownHosts = AdapterRegistry.getInstance().getKnownHostsFile();
        // One known_hosts line in the bracketed "[host]:port type base64" form, naming a key other
        // than the one the server presents.
        Files.write(knownHosts.toPath(), ("[" + HOST + "]:" + PORT + " ssh-ed25519 " + Base64.getEncoder().encodeToString(otherKey)).getBytes());
        export.findViewById(R.id.export_button).performClick();
        // The refusal is reported by a toast after the background connection, so its text is
        // polled for up to 60 seconds; String.valueOf turns a missing toast into "null" instead of
        // throwing.
        UiSupport.await("the refusal", 60000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HostKey has been changed"));
        assertFalse(export.isFinishing());
        // A host seen for the first time is taken
        knownHosts.delete();
        export.findViewById(R.id.export_button).performClick();
        UiSupport.awaitFinish(export, 60000);
        // The command is run with the exported private key as credential, so the echoed line
        // proves its public part reached authorized_keys.
        assertEquals("key login\n", TestSupport.exec(privateKey, "echo key login"));

        // Delete: long press on the key in the list and the delete action
        AbsListView grid = (AbsListView) keyList.getView().findViewById(R.id.gridView);
        // The long press goes to child and position 1, with the adapter's item id for that
        // position, and starts the fragment's action mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        // actionMode is private to BaseSelectionFragment, so reflection is the only way to reach
        // the menu of the mode the long press started.
        Field mode = BaseSelectionFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(keyList)).getMenu().performIdentifierAction(R.id.delete, 0);
        // The delete is finished by posted main-thread work; after idling no undeleted key may
        // remain and the grid may hold no checked ids.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().isEmpty());
        assertArrayEquals(new long[0], grid.getCheckedItemIds());
    }
}
