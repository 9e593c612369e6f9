/*
 * Imports keys three ways into the key list and checks each one through the review editor. setUp
 * copies the two key fixtures onto the emulated external storage, where both the chooser list and
 * the storage scan find them, and opens the drawer on the key list. keyCount counts stored keys
 * that are not deleted and must rise by one after each save. review builds the editor from a
 * started intent, checks the shown size and fingerprint, and saves.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.AppHost;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.identity.IdentityListFragment;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the key list (IdentityListFragment in the drawer) a pasted key is checked by JSch (a text that is not a
 * key is refused), a key picked in SshKeyChooserActivity and one found by the storage scan (SdCardKeyFinder) are
 * reviewed in SshKeyManagerChangeActivity with the size and MD5 fingerprint of the OpenSSH PEM and PuTTY formats, and
 * saved. Fixtures: src/test/resources/keys (made with ssh-keygen -m PEM and puttygen; fingerprints from ssh-keygen -E md5).
 */
@RunWith(RobolectricTestRunner.class)
public class KeyImportTest {

    /**
     * Built in setUp; the test starts and receives results through both.
     */
    private SshNavigationDrawerActivity drawer;
    private IdentityListFragment keyList;

    @Before
    public void setUp() throws Exception {
        UiSupport.resetSingletons();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // REPLACE_EXISTING lets the copy succeed when a file from an earlier run is still there.
        for (String name : new String[]{"openssh_rsa", "putty_rsa.ppk"}) {
            try (InputStream in = getClass().getResourceAsStream("/keys/" + name)) {
                Files.copy(in, new File(Environment.getExternalStorageDirectory(), name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // With this value the drawer opens on the key list, so keyList below can be cast.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putString("LastOpenedFragment", "SshIdentities").commit();
        AppHost.bindServices();
        drawer = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        keyList = (IdentityListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void pastedChosenAndScannedKeysAreReviewedAndSaved() throws Exception {
        // Paste: a text that is not a key is refused, a PEM key is saved
        UiSupport.tapFab(drawer.getWindow().getDecorView(), drawer.getString(R.string.paste_new_ssh_key));
        // The paste button starts the editor for a result; the intent is replayed into a built
        // editor.
        Intent paste = shadowOf(drawer).getNextStartedActivityForResult().intent;
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class, paste).setup().get();
        ((EditText) editor.findViewById(R.id.editForTitleOfPublicKey)).setText("pasted");
        MaterialEditText privateKey = (MaterialEditText) editor.findViewById(R.id.editForPrivateKey);
        privateKey.setText("this is not a key");
        // Saving text that is not a key sets an error on the field, keeps the editor open and
        // stores nothing, as the next three asserts show.
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertEquals(editor.getString(R.string.error_invalid_key), String.valueOf(privateKey.getError()));
        assertFalse(editor.isFinishing());
        assertEquals(0, keyCount());
        // read loads the fixture from its copy on external storage.
        privateKey.setText(read("openssh_rsa"));
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());
        assertEquals(1, keyCount());

        // File chooser: the picked file comes back to the key list, which opens the review screen
        SshKeyChooserActivity chooser = Robolectric.buildActivity(SshKeyChooserActivity.class).setup().get();
        ListView files = (ListView) chooser.findViewById(R.id.file_list);
        // Clicks the row whose item equals "openssh_rsa"; the row's position in the list is not
        // assumed.
        for (int i = 0; i < files.getCount(); i++) {
            if ("openssh_rsa".equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        // The chooser finishes with RESULT_OK, and its result intent carries the picked file.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The result is delivered by hand with request code 12. The key list then starts the
        // review editor.
        keyList.onActivityResult(12, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        review(shadowOf(drawer).getNextStartedActivityForResult().intent, "2048", "df:8d:ac:45:cd:e4:6d:01:30:d8:7f:93:13:c7:58:ba");
        assertEquals(2, keyCount());

        // Storage scan, after the storage permission is granted; one key ticked goes to the review screen
        UiSupport.tapFab(drawer.getWindow().getDecorView(), drawer.getString(R.string.import_key));
        // The dialog lists the import ways; position 1 is the one that leads to the permission
        // request and the storage scan below.
        AlertDialog way = ShadowAlertDialog.getLatestAlertDialog();
        way.getListView().performItemClick(null, 1, 1);
        way.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission is granted first, then the grant result is delivered by hand with request
        // code 12.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((Fragment) keyList).onRequestPermissionsResult(12, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A one-element array lets the anonymous Callable hand back the dialog it found.
        final AlertDialog[] found = new AlertDialog[1];
        UiSupport.await("scan result", 20000, new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = ShadowAlertDialog.getLatestAlertDialog();
                // The scan runs in the background. Its result is a new dialog, different from the
                // import dialog, that is showing.
                return found[0] != way && found[0].isShowing();
            }
        });
        ListView paths = found[0].getListView();
        // Two paths, one for each fixture copied in setUp.
        assertEquals(2, paths.getCount());
        for (int i = 0; i < paths.getCount(); i++) {
            if (String.valueOf(paths.getItemAtPosition(i)).endsWith("putty_rsa.ppk")) {
                paths.performItemClick(null, i, i);
            }
        }
        found[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run, so the review intent has been started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent scanned = shadowOf(drawer).getNextStartedActivityForResult().intent;
        assertEquals("import", scanned.getAction());
        review(scanned, "1024", "8a:8b:53:7e:c5:d2:64:35:e9:c4:58:22:91:cc:f1:7d");
        assertEquals(3, keyCount());
    }

    /**
     * Builds the editor from the intent, checks the key size and fingerprint texts exactly as
     * given, then saves; the editor must finish.
     */
    private void review(Intent intent, String size, String fingerprint) {
        SshKeyManagerChangeActivity editor = Robolectric.buildActivity(SshKeyManagerChangeActivity.class, intent).setup().get();
        assertEquals(size, ((TextView) editor.findViewById(R.id.key_size_text)).getText().toString());
        assertEquals(fingerprint, ((TextView) editor.findViewById(R.id.fingerprint_text)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.save_key);
        assertTrue(editor.isFinishing());
    }

    /**
     * Counts stored keys that are not marked deleted.
     */
    private static int keyCount() {
        return AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted().size();
    }

    /**
     * Reads a file from external storage as text in the platform's default charset.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()));
    }
}
