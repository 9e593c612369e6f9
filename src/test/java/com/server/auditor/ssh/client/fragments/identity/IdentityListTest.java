/*
 * Drives the identities screen end to end under Robolectric and checks both the visible rows and
 * the identity store after each step. One SSH key is posted through the API adapter after
 * MainScreen.freshProcess and before MainScreen.start, so the first listing already holds it. From
 * there the MainScreen helper creates, validates, edits, duplicates and deletes identities.
 * identities reads straight from the database adapter, so every count reflects what was stored
 * rather than what the list shows.
 */
package com.server.auditor.ssh.client.fragments.identity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.SshKeyManagerChangeActivity;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.navigation.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The identities and keys list; an identity created, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdentityListTest {

    /**
     * Reads the identities offered to the base adapter from the database adapter held by the
     * AdapterRegistry singleton. It is called again after each step, so it always sees the latest
     * save or delete.
     */
    private static List<Identity> identities() {
        return AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();
    }

    @Test
    public void identitiesAndKeysAreListedAndAnIdentityIsCreatedEditedAndDeleted() throws Exception {
        // Resets process state before anything is stored, so the key posted below and the
        // identities counted later start from an empty store.
        MainScreen.freshProcess();
        // JSch generates a real 2048-bit RSA pair, so the stored key row carries valid private and
        // public key text.
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        pair.writePrivateKey(privateKey);
        pair.writePublicKey(publicKey, "");
        AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(
                new SshKeyDBModel("mykey", "", privateKey.toString(), publicKey.toString()));
        MainScreen screen = MainScreen.start();
        screen.openFromDrawer(R.string.ssh_identities);
        // At first only the key shows, listed by its title.
        assertEquals(Arrays.asList("mykey"), screen.rows());

        screen.fab(R.string.new_ssh_identity_menu_item);
        assertTrue(screen.content() instanceof IdentityEditFragment);
        screen.type(R.id.title_edit_text, "deploy");
        // A username containing a space is rejected: the field gets the format error and nothing
        // is saved, as the empty identity list below confirms.
        screen.type(R.id.username_edit_text, "bad user");
        screen.menu(R.id.save);
        assertEquals(screen.activity.getString(R.string.error_incorrect_format),
                screen.field(R.id.username_edit_text).getError().toString());
        assertTrue(identities().isEmpty());
        screen.type(R.id.username_edit_text, "root");
        screen.type(R.id.password_edit_text, "secret");
        screen.menu(R.id.save);
        // After the valid save, the identity is listed before the key, and the stored record keeps
        // the typed username and password.
        assertEquals(Arrays.asList("deploy", "mykey"), screen.rows());
        Identity deploy = identities().get(0);
        assertEquals("root", deploy.getUsername());
        assertEquals("secret", deploy.getPassword());

        // A tap opens the identity in the editor; a second identity under a taken title asks first.
        screen.tap("deploy");
        assertEquals("root", screen.field(R.id.username_edit_text).getText().toString());
        screen.type(R.id.username_edit_text, "admin");
        screen.menu(R.id.save);
        assertEquals(1, identities().size());
        assertEquals("admin", identities().get(0).getUsername());
        // The id is unchanged, so the save updated the existing record rather than adding a second
        // one.
        assertEquals(deploy.getId(), identities().get(0).getId());

        screen.fab(R.string.new_ssh_identity_menu_item);
        screen.type(R.id.title_edit_text, "deploy");
        screen.menu(R.id.save);
        // Saving a second identity with a taken title stops at a confirmation dialog. The count
        // stays at one until the dialog's positive button is clicked.
        assertEquals(1, identities().size());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the UI run its pending frames, so the save started by the dialog completes before
        // the count is read.
        screen.frames();
        assertEquals(2, identities().size());

        screen.longPress("deploy");
        screen.menu(R.id.delete);
        // Only one of the two identities titled deploy is removed, so the list still shows that
        // title once beside the key.
        assertEquals(1, identities().size());
        assertEquals(Arrays.asList("deploy", "mykey"), screen.rows());

        // A tap on a key opens the key editor.
        screen.tap("mykey");
        // A key row starts SshKeyManagerChangeActivity with the edit action instead of opening a
        // fragment. Robolectric records that intent rather than launching the activity.
        Intent editor = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(SshKeyManagerChangeActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("edit", editor.getAction());
    }
}
