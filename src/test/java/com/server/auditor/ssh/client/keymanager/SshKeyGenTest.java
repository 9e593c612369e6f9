/*
 * Robolectric drives SshKeyGenActivity as a user would: it types a title and passphrase, picks a
 * type and size from the popups and taps the generate menu item. The keys stored in the SSH key
 * adapter are then loaded back with JSch to check their type, size and encryption. Both keys use
 * the same title, so the second generation stops at the repeat dialog. The test confirms that
 * dialog before waiting for the activity to finish.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SshKeyGenActivity generates a key of the type and size picked in its popup menus with a passphrase, stores
 * it, and JSch loads it; a title already used asks through RepeatDialog before a second key is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SshKeyGenTest {

    @Before
    public void setUp() throws Exception {
        // The key count of 1 asserted below relies on starting with no stored keys, so this reset
        // runs before each test.
        UiSupport.resetSingletons();
    }

    @Test
    public void generatesPickedTypeAndSizeAndAsksOnRepeatedTitle() throws Exception {
        // ECDSA on the 384-bit curve, protected with the passphrase "secret".
        SshKeyGenActivity first = generate("ECDSA", "384", "secret");
        assertTrue(first.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(first).getResultCode());

        List<SshKeyDBModel> keys = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, keys.size());
        // The model keeps no passphrase even though one was given, because the protection lives in
        // the private key text itself, as the encryption checks below show.
        assertNull(keys.get(0).getPassphrase());
        // Both halves are loaded from the stored strings, so a key whose stored text JSch cannot
        // parse fails here.
        KeyPair pair = KeyPair.load(new JSch(), keys.get(0).getPrivateKey().getBytes(), keys.get(0).getPublicKey().getBytes());
        assertEquals(KeyPair.ECDSA, pair.getKeyType());
        assertEquals(384, pair.getKeySize());
        assertTrue(pair.isEncrypted());
        // decrypt returns true only for the passphrase the key was written with.
        assertTrue(pair.decrypt("secret"));

        // The same title again: RepeatDialog asks, and saving anyway stores a DSA key beside the first
        SshKeyGenActivity second = generate("DSA", null, "");
        // The dialog is the latest one Robolectric saw. The helper did not wait for this activity
        // to finish, because no size was passed.
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(second.getString(R.string.repeat_dialog_message), shadowOf(repeat).getMessage().toString());
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes only once the key is written, so this waits up to 60000 ms before
        // reading the adapter.
        UiSupport.awaitFinish(second, 60000);
        keys = AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted();
        assertEquals(2, keys.size());
        // The second key is assumed to be the one at index 1. Only the private key text is handed
        // to JSch here.
        pair = KeyPair.load(new JSch(), keys.get(1).getPrivateKey().getBytes(), null);
        assertEquals(KeyPair.DSA, pair.getKeyType());
        // No size row was tapped for DSA, so 1024 is the size the screen used on its own.
        assertEquals(1024, pair.getKeySize());
        // An empty passphrase leaves the written private key unencrypted.
        assertTrue(!pair.isEncrypted());
    }

    /**
     * Fills the form and generates one key titled "work key". It returns at once when size is
     * null, leaving the caller to handle any dialog and the wait.
     */
    private SshKeyGenActivity generate(String type, String size, String passphrase) throws Exception {
        SshKeyGenActivity activity = Robolectric.buildActivity(SshKeyGenActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.title_gen_key)).setText("work key");
        ((EditText) activity.findViewById(R.id.generate_passphrase)).setText(passphrase);
        // Tapping the layout opens the type popup, and the row whose text equals type is then
        // tapped.
        activity.findViewById(R.id.ssh_key_type_layout).performClick();
        UiSupport.tapPopupRow(type);
        if (size != null) {
            activity.findViewById(R.id.ssh_key_size_layout).performClick();
            UiSupport.tapPopupRow(size);
            // The value label must show the size just picked.
            assertEquals(size, ((TextView) activity.findViewById(R.id.ssh_key_size_value)).getText().toString());
        }
        assertEquals(type, ((TextView) activity.findViewById(R.id.ssh_key_type_value)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.generate);
        if (size != null) {
            // The wait runs only when a size was picked, because the call with no size is expected
            // to stop at the repeat dialog instead of finishing.
            UiSupport.awaitFinish(activity, 60000);
        }
        return activity;
    }
}
